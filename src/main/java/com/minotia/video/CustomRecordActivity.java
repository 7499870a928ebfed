/*
 * Runs a single-screen back-camera recorder whose takes build up into one MP4. When the preview
 * surface is created, the camera opens and preview starts. Each press of the control button does
 * one of two things: it reopens and unlocks the camera and starts a MediaRecorder writing a
 * timestamped file, or it stops the recorder, releases the camera and merges the new file onto the
 * earlier take through Mp4Merger. The orientation listener feeds deviceOrientation into the
 * recorder's orientation hint, and a handler re-enables the control button one second after a
 * start.
 */
package com.minotia.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.Toast;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.ActivityHolder;
import com.minotia.common.ActivityTracker;
import com.minotia.main.message.http.Define;
import com.cyvolio.model.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records a back-camera clip into the video directory, each take after the first appended to it.
 * It returns the path as the "videoPath" extra with RESULT_OK, or returns RESULT_CANCELED on cancel
 * or when no camera opens.
 */
@SuppressLint("NewApi")
public class CustomRecordActivity extends Activity implements View.OnClickListener {

	private SurfaceView surfaceView;
	private ImageView controlButton, cancelButton, confirmButton;
	private SurfaceHolder surfaceHolder;
	private Chronometer recordTimer;
	private static final String TAG = "CustomRecordActivity";
	private OrientationEventListener orientationListener;
	/**
	 * Last device angle, snapped to 0, 90, 180 or 270 by the orientation listener; it stays 0
	 * until the first reading near a right angle.
	 */
	private int deviceOrientation=0;
	private Camera camera;
	private boolean isRecording;
	private MediaRecorder mediaRecorder;
	private String videoPath;
	/**
	 * Set on the first control press, even if that recording then fails to start; cancel uses it
	 * to decide whether to send a media scan for videoPath.
	 */
	private boolean hasStartedRecording = false;
	/**
	 * Path of the clip built from earlier takes; the empty string means there is no earlier take.
	 */
	private String previousVideoPath = "";

	/**
	 * Creates the video folder under Define.SAVE_PATH when it is missing and returns its absolute
	 * path. When external storage is not mounted it only shows a toast and still builds the same
	 * path. The path is returned whether or not the folder could be made.
	 */
	public static String getVideoDirectory(Context context) {

		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			Environment.getExternalStorageDirectory();
		} else if (!sdCardExist) {
			Toast.makeText(context, "SD卡不存在", Toast.LENGTH_SHORT).show();
		}

		File dir = new File(Define.SAVE_PATH + "video/");
		try {
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dir.getAbsolutePath();
	}

	private void initViews() {
		surfaceView = (SurfaceView) findViewById(R.id.record_surfaceView);
		controlButton = (ImageView) findViewById(R.id.record_control);
		cancelButton = (ImageView) findViewById(R.id.record_cancel);
		confirmButton = (ImageView) findViewById(R.id.record_confirm);
		recordTimer = (Chronometer) findViewById(R.id.record_time);
		controlButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceHolder.setFixedSize(320, 280);
		surfaceHolder.setKeepScreenOn(true);
		surfaceHolder.addCallback(surfaceCallback);
	}

	/**
	 * Opens the back camera fresh on each call, releasing any open one first. If opening fails, it
	 * shows a dialog that cannot be cancelled, and dismissing it ends the activity with
	 * RESULT_CANCELED. Otherwise the preview is bound to surfaceHolder, the parameters are applied
	 * and preview starts.
	 */
	private void initCamera() {
		Log.d(TAG, "initCamera");
		if (camera != null) {
			releaseCamera();
		}
		try {
			camera = Camera.open(CameraInfo.CAMERA_FACING_BACK);
		} catch (Exception e) {
			Log.e(TAG, "initCamera error " + e);
			camera = null;
		}

		if (camera == null) {
			AlertDialog dialog = new AlertDialog.Builder(this, R.style.CommonDialogTheme).setMessage(R.string.camera_unavaiable)
					.setCancelable(false).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					CustomRecordActivity.this.setResult(Activity.RESULT_CANCELED);
					CustomRecordActivity.this.finish();
				}
			});
			dialog.show();
			return;
		}

		try {
			// The preview display must be set before startPreview; an IOException here skips the
			// parameters and the preview and is only logged.
			camera.setPreviewDisplay(surfaceHolder);
			setCameraParams();
			camera.startPreview();
		} catch (IOException e) {
			Log.d(TAG, "Error starting camera preview: " + e.getMessage());
		}
	}

	/**
	 * The display rotation comes from getCameraDisplayOrientation for the back camera; the
	 * recording hint and continuous-video focus prepare the camera for use by MediaRecorder.
	 */
	private void setCameraParams() {
		if (camera != null) {
			Parameters params = camera.getParameters();
			final int displayRotation = getCameraDisplayOrientation(CameraInfo.CAMERA_FACING_BACK);
			Log.d(TAG, "setCameraParams " + displayRotation);
			camera.setDisplayOrientation(displayRotation);
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			params.setRecordingHint(true);
			if (params.isVideoStabilizationSupported()) {
				params.setVideoStabilization(true);
			}
			camera.setParameters(params);
		}
	}

	/**
	 * Maps deviceOrientation to the recorder's orientation hint. With deviceOrientation 90, the
	 * usual branch gives (90 + 90 + 360) % 360 = 180 and the isGh65 branch gives (90 + 270 + 360)
	 * % 360 = 0.
	 */
	private int getRecordOrientation() {

		if (DeviceInfo.getInstance().isGh65()) {
			return (this.deviceOrientation + 270 + 360) % 360;
		} else {
			return (this.deviceOrientation + 90 + 360) % 360;
		}
	}
	
	/**
	 * Does nothing when no camera is open; otherwise it stops preview, releases the camera and
	 * nulls the field, so initCamera and later callers see no camera.
	 */
	private void releaseCamera() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Builds a new recorder on the unlocked camera. MediaRecorder requires this order: the sources
	 * before setOutputFormat, then the encoders, bit rates, frame rate, size and output file, all
	 * before startRecording calls prepare.
	 */
	private void prepareMediaRecorder() {
		mediaRecorder = new MediaRecorder();
		mediaRecorder.reset();
		mediaRecorder.setCamera(camera);
		mediaRecorder.setOnErrorListener(errorListener);
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

		// Caps each take at 10000 ms. When the limit is hit, the info listener sends a control
		// click, which takes the stop branch because isRecording is true.
		mediaRecorder.setMaxDuration(10000);
		mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				switch (what) {
				case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
					onClick(controlButton);
					break;
				default:
					break;
				}
			}
		});

		CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

		mediaRecorder.setAudioEncodingBitRate(44100);
		if (profile != null) {
			// The video bit rate is capped at 5 * 1024 * 1024 = 5,242,880 bit/s, so a profile rate
			// of 12,000,000 becomes 5,242,880 while 3,000,000 is used as is. With no QUALITY_HIGH
			// profile, neither the video bit rate nor the frame rate is set.
			if (profile.videoBitRate > (5 * 1024 * 1024)) {
				mediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);
			} else 
			{
				mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
			}
			mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
		}

		final int orientation = getRecordOrientation();
		Log.d(TAG, "setConfigRecord " + orientation);
		mediaRecorder.setOrientationHint(orientation);
		// isE700 devices record at 1920x1080 and every other device at 640x480.
		if (DeviceInfo.getInstance().isE700()) {
			mediaRecorder.setVideoSize(1920, 1080);
		} else {
			mediaRecorder.setVideoSize(640, 480);
		}
		// Each take gets a new file in the video folder; videoPath names this take until the merge
		// in onClick points it back at the combined clip.
		videoPath = getVideoDirectory(getApplicationContext()) + File.separator + createVideoFileName();
		mediaRecorder.setOutputFile(videoPath);
	}

	/**
	 * Names files VID_ followed by the local date and time to the second in yyyyMMdd_HHmmss form,
	 * with an .mp4 suffix.
	 */
	private String createVideoFileName() {
		return "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4";
	}

	private void returnRecordedVideo() {
		Intent data = new Intent();
		data.putExtra("videoPath", videoPath);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Puts a recorder that reports an error back into its initial state; isRecording and the timer
	 * are left unchanged.
	 */
	private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
		@Override
		public void onError(MediaRecorder mr, int what, int extra) {
			if (mr != null) {
				try {
					mr.reset();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};


	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			initCamera();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (surfaceHolder.getSurface() != null) {
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Releases the camera when the surface goes away, so the next surfaceCreated reopens
			// it.
			releaseCamera();
		}
	};

	/**
	 * Combines the sensor's mounting angle with the screen rotation. For a back camera mounted at
	 * 90 on a screen at ROTATION_0, the result is (90 - 0 + 360) % 360 = 90. For a front camera at
	 * 270 with ROTATION_90, it is (270 + 90) % 360 = 0 and then (360 - 0) % 360 = 0; that extra
	 * step covers the mirrored front preview.
	 */
	int getCameraDisplayOrientation(int cameraId) {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		Log.d(TAG, "getCameraDisplayOrientation --orientation:" + info.orientation + " ,rotation:" + rotation);
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}

	/**
	 * Reopens the camera and unlocks it so MediaRecorder can take it over. If prepare or start
	 * throws, the recorder is released and isRecording stays false, which onClick checks right
	 * after calling this method.
	 */
	public void startRecording() {
		initCamera();
		if (camera != null) {
			camera.unlock();
		}
		prepareMediaRecorder();
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (IOException e) {
			e.printStackTrace();
			mediaRecorder.release();
			mediaRecorder = null;
			return;
		} catch (RuntimeException e) {
			e.printStackTrace();
			mediaRecorder.release();
			mediaRecorder = null;
			return;
		}

		isRecording = true;
		// The timer counts from zero for each take.
		recordTimer.setBase(SystemClock.elapsedRealtime());
		recordTimer.start();
	}

	/**
	 * Broadcasts a media scan request for the file so that it appears in the media store.
	 */
	public void scanMediaFile(Context ctx, String path) {
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(new File(path));
		scanIntent.setData(uri);
		ctx.sendBroadcast(scanIntent);
	}

	/**
	 * Does nothing unless a recording is running. The error listener and preview are cleared
	 * before stop. If stop throws, the recorder is released without a reset and the state is
	 * cleared in the same way, so the next start begins with isRecording false.
	 */
	public void stopRecording() {
		if (isRecording && mediaRecorder != null) {
			mediaRecorder.setOnErrorListener(null);
			mediaRecorder.setPreviewDisplay(null);

			try {
				mediaRecorder.stop();
			} catch (java.lang.IllegalStateException e) {
				Log.e(TAG, "IllegalStateException error " + e);
				recordTimer.stop();
				mediaRecorder.release();
				mediaRecorder = null;
				isRecording = false;
				return;
			} catch (RuntimeException e) {
				Log.e(TAG, "stopRecord error " + e);
				recordTimer.stop();
				isRecording = false;
				mediaRecorder.release();
				mediaRecorder = null;
				return;
			}
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			recordTimer.stop();
			isRecording = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.record_cancel:
			// A scan is sent only once the control button has been pressed; any running take is
			// then stopped before the activity ends with RESULT_CANCELED.
			if (hasStartedRecording) {
				scanMediaFile(this, videoPath);
			}
			stopRecording();
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.record_confirm:
			// Confirm is made visible after a take stops, or when a failed start falls back to
			// earlier takes, so videoPath here names a finished file: the merged one when there
			// were earlier takes.
			scanMediaFile(this, videoPath);
			returnRecordedVideo();
			break;
		case R.id.record_control:
			hasStartedRecording = true;
			if (!isRecording) {
				// A take after an earlier one is appended to it when it stops.
				if (videoPath != null) {
					// Remembers the clip so far; after a merge videoPath already equals
					// previousVideoPath, so it stays the combined file.
					previousVideoPath = videoPath;
				}
				confirmButton.setVisibility(View.GONE);
				startRecording();
				if (!isRecording) {
					// Nothing is being recorded; the earlier takes, if any, stay the clip to confirm.
					if (!previousVideoPath.equals("")) {
						videoPath = previousVideoPath;
						confirmButton.setVisibility(View.VISIBLE);
					}
					break;
				}
				controlButton.setImageResource(R.drawable.recordvideo_stop);
				// The button stays disabled until the handler's message 1 arrives 1000 ms later,
				// so the user cannot stop a take within its first second.
				controlButton.setEnabled(false);
				handler.sendEmptyMessageDelayed(1, 1000);
			} else {
				controlButton.setImageResource(R.drawable.recordvideo_start);
				confirmButton.setVisibility(View.VISIBLE);

				// Stops the recorder, relocks the camera it used, releases it and stops the timer
				// before any files are touched.
				stopRecording();
				if (camera != null) {
					camera.lock();
				}
				releaseCamera();
				recordTimer.stop();

				// Appends the new clip to the previous one, if there is one, before it can be confirmed
				new Runnable() {
					@Override
					public void run() {
						try {
							// Runs on the calling thread, because run() is called directly. For
							// example, earlier clip A and new take B are merged in that order into
							// append.mp4 in the video folder, which is then renamed onto A; B is
							// deleted and videoPath becomes A. If the rename fails, the files stay
							// and videoPath stays B. An IOException from the merge is only printed
							// and also leaves videoPath on B.
							if (!previousVideoPath.equals("")) {
								String[] vieoArray = new String[] { previousVideoPath, videoPath };
								Mp4Merger.mergeMp4Files(CustomRecordActivity.this,
										CustomRecordActivity.getVideoDirectory(CustomRecordActivity.this) + File.separator + "append.mp4",
										vieoArray);
								File prevFile = new File(previousVideoPath);
								File mergeFile = new File(
										CustomRecordActivity.getVideoDirectory(CustomRecordActivity.this) + File.separator + "append.mp4");
								if (mergeFile.renameTo(prevFile)) {
									mergeFile.delete();
									File videoFile = new File(videoPath);
									videoFile.delete();
									videoPath = previousVideoPath;
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.run();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom);
		initViews();
		ActivityTracker.getInstance().activityStack.addActivity(this);
		// Snaps raw angles within about 10 degrees of a right angle: 355 gives 0, 85 gives 90 and
		// 185 gives 180, while an angle such as 45 leaves deviceOrientation unchanged.
		orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (orientation == ORIENTATION_UNKNOWN) {
					return;
				}
				if (orientation > 350 || orientation < 10) {
					deviceOrientation = 0;
				} else if (orientation > 80 && orientation < 100) {
					deviceOrientation = 90;
				} else if (orientation > 170 && orientation < 190) {
					deviceOrientation = 180;
				} else if (orientation > 260 && orientation < 280) {
					deviceOrientation = 270;
				}
			}
		};

		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		} else {
			orientationListener.disable();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the sensor listener that was enabled in onCreate, so it no longer updates
		// deviceOrientation.
		orientationListener.disable();
		ActivityTracker.getInstance().activityStack.removeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityHolder.setActivity(null);
	}

	@Override
	protected void onResume() {
		// ActivityHolder is set before showAlarmDialog runs, and onPause clears it again.
		ActivityHolder.setActivity(this);
		super.onResume();
		Log.d(TAG, "Dialog Attachto" + ActivityHolder.getActivity());
		MinotiaApp.getInstance().showAlarmDialog();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		// Leaving the screen mid-take stops the take through the control click, so it is merged,
		// and the control is hidden while confirm is shown. The later stopRecording and
		// releaseCamera calls then find nothing left to release.
		if (isRecording) {
			controlButton.setVisibility(View.GONE);
			confirmButton.setVisibility(View.VISIBLE);
			onClick(controlButton);

			stopRecording();
			if (camera != null) {
				camera.lock();
			}
			releaseCamera();
			recordTimer.stop();
		}
		super.onStop();
	}

	/**
	 * Holds the activity weakly, so a delayed message does not keep a finished activity alive.
	 * Message 1 re-enables the control button, and messages that arrive after the activity is
	 * collected are ignored.
	 */
	private static class RecordHandler extends Handler {

		private final WeakReference<CustomRecordActivity> activityRef;

		public RecordHandler(CustomRecordActivity activity) {
			this.activityRef = new WeakReference<CustomRecordActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			System.out.println(msg);
			if (this.activityRef.get() != null) {
				switch (msg.what) {
				case 1:
					this.activityRef.get().controlButton.setEnabled(true);
					break;
				default:
					break;
				}
			}
		}

	}
	
	/**
	 * Created along with the activity, so it is bound to the looper of the thread that creates the
	 * activity.
	 */
	private Handler handler = new RecordHandler(this);

};
