/*
 * Runs the app's HTTP file transfers and its requests to the MDS server from one lazily created
 * instance. The query and report methods post form parameters and pass the outcome as a string to
 * the single registered Callback. async_upload first GETs a unique file id and then queues an
 * UploadTask; its listener hands the file info to valvotorManager when the upload completes.
 * download queues a DownloadTask. Both listeners post progress, success and error Messages to
 * mHandler, which runs on the main looper, redraws the progress views kept in mTransferFileList by
 * message row id, and writes transfer status through MessageProviderHelper.
 */
package com.minotia.main.message.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.baidu.location.BDLocation;
import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.CommonUtils;
import com.minotia.common.MediaScanner;
import com.minotia.defense.model.DefenseListBean;
import com.minotia.main.message.CircleView;
import com.minotia.main.message.http.view.CommonBaseView;
import com.minotia.provider.message.CachedMessage;
import com.minotia.provider.message.MessageHelper;
import com.minotia.provider.message.MessageProviderHelper;
import com.cyvolio.bluetooth.storage.DateUtils2;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.httpclient.download.DownloadManager;
import com.cyvolio.httpclient.download.DownloadTask;
import com.cyvolio.httpclient.download.DownloadTaskListener;
import com.cyvolio.httpclient.upload.GetFileIdResult;
import com.cyvolio.httpclient.upload.UploadManager;
import com.cyvolio.httpclient.upload.UploadTask;
import com.cyvolio.httpclient.upload.UploadTaskListener;
import com.cyvolio.httpclient.util.Callbacks;
import com.cyvolio.httpclient.util.GsonUtils;
import com.cyvolio.httpclient.util.HttpClientUtil;
import com.cyvolio.httpclient.util.RequestParam;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.gather.GatherHistoryInfo;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.valvotor.HttpSendFileInfo;
import org.valvotor.valvotorManager;

public class HttpDownloadUtil {

	private final static String TAG = "HttpDownloadUtil";
	private DownloadManager mDownloadManager = null;
	private UploadManager mUploadManager = null;

	/**
	 * Maps a message row id to its transfer record (file id, percent, item view). Entries are
	 * added when a transfer starts and removed on success or cancel. refreshProgress and the
	 * success cases of mHandler look the views up here.
	 */
	private SparseArray<TransferFileInfo> mTransferFileList = new SparseArray<TransferFileInfo>();
	private static HttpDownloadUtil instance = null;
	/**
	 * Default MDS HTTP port. getMDSHttpPort overwrites it from SettingsStore before each request
	 * URL is built, so a stored value wins and 8081 is only the fallback.
	 */
	private int MDSHttpPort = 8081;
	/**
	 * Single listener shared by every query and report method and by defense collection uploads. A
	 * later setCallback replaces the earlier one, so pending requests report to whichever listener
	 * is set when their response arrives.
	 */
	private Callback callback;
	private boolean mNeedReply;

	/**
	 * Takes the download and upload managers from the application object once; every later
	 * transfer, pause, resume and cancel goes through these references.
	 */
	private HttpDownloadUtil() {
		mDownloadManager = MinotiaApp.getInstance().getDownloadManager();
		mUploadManager = MinotiaApp.getInstance().getUploadManager();
	}

	/**
	 * Created lazily on the first call. Transfer messages are handled on the main thread, which
	 * updates the transfer views, whichever thread made the first call.
	 */
	public static HttpDownloadUtil getInstance() {
		if (instance == null) {
			instance = new HttpDownloadUtil();
		}
		return instance;
	}

	/**
	 * Number types 1 and 3 give "groupchat" and every other value gives "chat"; for example
	 * numberType 2 gives "chat". getReceiveIdByNumberType uses the same split, so the chat type
	 * and the receiver stay consistent.
	 */
	private String getChatTypeByNumberType(int numberType) {
		String chatType = "chat";
		if (numberType == 3 || numberType == 1) {
			chatType = "groupchat";
		}
		Log.d("--eChathttp", "--getChatTypeByNumberType--numberType:" + numberType + "--chatType:" + chatType);
		return chatType;
	}

	/**
	 * The file id is appended directly after the server address, with no separator or port, so any
	 * slash or port has to be part of fileId itself.
	 */
	private String getDownloadUrl(String fileId) {
		StringBuilder sb = new StringBuilder();

		String serverIP = GotaSettings.getInstance().getMmServerIp();
		sb.append("http://").append(serverIP).append(fileId);
		return sb.toString();
	}

	/**
	 * Reads "MDSHttpPort" from SettingsStore, with 8081 as the default, into the field. Each
	 * request method calls this first, so a changed setting takes effect on the next request.
	 */
	private void getMDSHttpPort() {
		MDSHttpPort = SettingsStore.getInstance(MinotiaApp.getGlobalContext()).getInt("MDSHttpPort", 8081);
		Log.d("--eChathttp", "--MDSHttpPort:" + MDSHttpPort);
	}

	/**
	 * when is single chat get the number of client and when is group chat get
	 * the number of fromUser
	 */
	private String getReceiveIdByNumberType(int numberType, String number, String fromUser) {
		String receiveId;
		if (numberType == 3 || numberType == 1) {
			receiveId = fromUser;
		} else {
			receiveId = number;
		}
		Log.d("--eChathttp", "--getReceiveIdByNumberType--numberType:" + numberType + "--number:" + number + "--fromUser:" + fromUser + "--receiveId:" + receiveId);
		return receiveId;
	}

	/**
	 * Called only for successful uploads whose reply flag was set; a null info only logs and
	 * inserts nothing.
	 */
	private void messageNeedReply(HttpSendFileInfo fileInfo) {
		if (fileInfo != null) {
			// Reply message feedback
			String strToJID = fileInfo.getStrToJID();
			String strDesJID = fileInfo.getStrDesJID();
			replyMessage(strToJID, strDesJID);
		} else {
			Log.d("--eChathttp", "fileInfo is null");
		}
	}

	/**
	 * Posts UPLOAD_FILE_ERROR for the row with -88 in arg2. The handler passes arg2 on as the
	 * percent, so a failed file id request reaches the provider the same way a listener error
	 * does.
	 */
	private void sendUploadFailedToHandler(int id) {
		Message message = mHandler.obtainMessage();
		message.what = UPLOAD_FILE_ERROR;
		message.arg1 = id;
		message.arg2 = -88;
		mHandler.sendMessage(message);
	}

	/**
	 * Overwrites any earlier record for the same id, so the latest file id and view win.
	 */
	public void addTransferView(int id, TransferFileInfo info) {
		if (mTransferFileList != null) {
			mTransferFileList.put(id, info);
		}
	}

	/**
	 * Posts number to the gather query endpoint and returns null at once, before any response. The
	 * callback then gets the response text, an empty string when the response is null, "fail" on
	 * an HTTP failure and "error" on an exception.
	 */
	public String async_queryDefense(String number) {
		getMDSHttpPort();
		String url = "http://" + GotaSettings.getInstance().getMdsServerIp() + ":" + MDSHttpPort + "/mdcs/gatherController/query";
		Log.d(TAG, "--HttpDownloadUtil--async_queryDefense--url:" + url + ",number:" + number);
		RequestParam param = new RequestParam();
		param.put("number", number);
		HttpClientUtil.getInstance().asyncHttpPost(url, param, new Callbacks() {
			@Override
			public void onResponse(Object httpResponse) {
				String DATA = "";
				if (httpResponse == null) {

				} else {
					DATA = httpResponse.toString();
				}
				Log.d(TAG, "DATA==" + DATA);
				if (callback != null)
					callback.onResponse(DATA);
			}

			@Override
			public void onFailure(int statusCode) {
				Log.d(TAG, "async_queryDefense onFailure");
				if (callback != null)
					callback.onResponse("fail");
			}

			@Override
			public void onError(Exception error) {
				Log.d(TAG, "async_queryDefense onError");
				if (callback != null)
					callback.onResponse("error");
			}
		});
		return null;
	}

	/**
	 * Same flow as async_queryDefense, but against the resource tree endpoint, with the same "",
	 * "fail" and "error" outcomes.
	 */
	public String async_queryResource(String number) {
		getMDSHttpPort();
		String url = "http://" + GotaSettings.getInstance().getMdsServerIp() + ":" + MDSHttpPort + "/mdcs/positionGatherController/getResourceTree";
		Log.d(TAG, "--HttpDownloadUtil--async_queryResource--url:" + url + ",number:" + number);
		RequestParam param = new RequestParam();
		param.put("number", number);
		HttpClientUtil.getInstance().asyncHttpPost(url, param, new Callbacks() {
			@Override
			public void onResponse(Object httpResponse) {
				String DATA = "";
				if (httpResponse == null) {

				} else {
					DATA = httpResponse.toString();
				}
				Log.d(TAG, "DATA==" + DATA);
				if (callback != null)
					callback.onResponse(DATA);
			}

			@Override
			public void onFailure(int statusCode) {
				Log.d(TAG, "async_queryResource onFailure");
				if (callback != null)
					callback.onResponse("fail");
			}

			@Override
			public void onError(Exception error) {
				Log.d(TAG, "async_queryResource onError");
				if (callback != null)
					callback.onResponse("error");
			}
		});
		return null;
	}

	/**
	 * Sends a defense report with coordinates, address, remark, file ids and the current time.
	 * defense is changed in place, because its latitude and longitude type fields are set before
	 * the parameters are built.
	 */
	public void async_reportDefense(String number, DefenseListBean defense, List<String> fileIds) {

		getMDSHttpPort();

		String url = "http://" + GotaSettings.getInstance().getMdsServerIp() + ":" + MDSHttpPort + "/mdcs/gatherController/report";
		// Latitude type is 0 for a negative latitude and 1 otherwise, while longitude type is 1
		// for a negative longitude and 0 otherwise, so the two flags are encoded in opposite ways.
		// For example, latitude -12.5 and longitude 30.0 both give type 0.
		if (defense.latitude < 0.0) {
			defense.latitudetype = 0;
		} else {
			defense.latitudetype = 1;
		}
		if (defense.longitude < 0.0) {
			defense.longitudetype = 1;
		} else {
			defense.longitudetype = 0;
		}
		RequestParam param = new RequestParam();
		param.put("number", number);
		param.put("defenseID", String.valueOf(defense.defenseID));
		param.put("longitudeType", String.valueOf(defense.longitudetype));
		param.put("longitude", String.valueOf(defense.longitude));
		param.put("latitudeType", String.valueOf(defense.latitudetype));
		param.put("latitude", String.valueOf(defense.latitude));
		param.put("address", defense.address);
		param.put("remark", defense.remark);
		// List.toString gives "[a, b]", and dropping the first and last characters leaves "a, b",
		// so the server receives the ids joined by a comma and a space. A null or empty list sends
		// an empty string.
		String fileidArray = "";
		if (fileIds != null && fileIds.size() > 0) {
			fileidArray = fileIds.toString();
			fileidArray = fileidArray.substring(1, fileidArray.length() - 1);
		}
		param.put("fileidArray", fileidArray);
		param.put("reportTime", DateUtils2.formatDateTimeMillis(System.currentTimeMillis()));
		Log.d(TAG, "--HttpDownloadUtil--async_queryDefense--url:" + url + ",number:" + number + ",defenseID:" + defense.defenseID + ",longitudetype:" + defense.longitudetype + ",latitudetype:"
				+ defense.latitudetype + ",pics:" + fileidArray);
		HttpClientUtil.getInstance().asyncHttpPost(url, param, new Callbacks() {
			@Override
			public void onResponse(Object httpResponse) {
				// The callback receives the server's "result" field as a string, or "1" when the
				// response is null or the request fails or errors. If the body is not JSON or has
				// no integer "result", "1" is passed as well.
				if (httpResponse == null) {
					if (callback != null)
						callback.onResponse("1");
				} else {
					String responseRport = httpResponse.toString();
					Log.d(TAG, "responseRport==" + responseRport);
					try {
						JSONObject jsObj = new JSONObject(responseRport);
						int result = jsObj.getInt("result");
						if (callback != null)
							callback.onResponse(String.valueOf(result));
					} catch (Exception e) {
						e.printStackTrace();
						if (callback != null)
							callback.onResponse("1");
					}
				}
			}

			@Override
			public void onFailure(int statusCode) {
				Log.d(TAG, "async_reportDefense onFailure");
				if (callback != null)
					callback.onResponse("1");
			}

			@Override
			public void onError(Exception error) {
				Log.d(TAG, "async_reportDefense onError");
				if (callback != null)
					callback.onResponse("1");
			}
		});
	}

	/**
	 * Reports a resource location. A null location sends 0.0 for both coordinates, which yields
	 * latitude type 1 and longitude type 0. gatherInfo is read without a null check.
	 */
	public void async_reportLocation(BDLocation location, GatherHistoryInfo gatherInfo) {

		getMDSHttpPort();

		String url = "http://" + GotaSettings.getInstance().getMdsServerIp() + ":" + MDSHttpPort + "/mdcs/positionGatherController/resourceReport";
		double latitude = (location == null) ? 0.0 : location.getLatitude();
		double longtitude = (location == null) ? 0.0 : location.getLongitude();
		String latitudeT = "0";
		if (latitude < 0.0) {
			latitudeT = "0";
		} else {
			latitudeT = "1";
		}
		String longitudeT = "0";
		if (longtitude < 0.0) {
			longitudeT = "1";
		} else {
			longitudeT = "0";
		}
		RequestParam param = new RequestParam();
		param.put("name", gatherInfo.locName);
		param.put("number", gatherInfo.userNumber);
		param.put("resID", gatherInfo.resId);
		param.put("locID", gatherInfo.locId);
		param.put("longitudeType", longitudeT);
		// Six decimals under a fixed locale keep the decimal separator a dot on every device; for
		// example 116.4 is sent as "116.400000".
		param.put("longitude", String.valueOf(String.format(Locale.CHINA, "%.6f", longtitude)));
		param.put("latitudeType", latitudeT);
		param.put("latitude", String.valueOf(String.format(Locale.CHINA, "%.6f", latitude)));
		param.put("address", gatherInfo.locAddress == null ? "" : gatherInfo.locAddress);
		// locUrlIcon is treated as a bracketed list, as in List.toString. When it is longer than
		// one character its first and last characters are dropped, so "[u1, u2]" becomes "u1, u2".
		// A null or empty value is sent as it is.
		String fileidArray = gatherInfo.locUrlIcon;
		if(!TextUtils.isEmpty(fileidArray) && fileidArray.length() > 1)
			fileidArray = fileidArray.substring(1, fileidArray.length() - 1);
		param.put("fileUrlArray", fileidArray);
		Log.d(TAG, "--HttpDownloadUtil--async_reportLocation--url:" + url + ",number:" + gatherInfo.userNumber + ",resID:" + gatherInfo.resId + ",locID:" + gatherInfo.locId + ",longitudetype:"
				+ longitudeT + ",latitudetype:" + latitudeT + ",pics:" + gatherInfo.locUrlIcon);
		HttpClientUtil.getInstance().asyncHttpPost(url, param, new Callbacks() {
			@Override
			public void onResponse(Object httpResponse) {
				// Outcomes mirror async_reportDefense, except that the fallback value here is "-1"
				// instead of "1".
				if (httpResponse == null) {
					if (callback != null)
						callback.onResponse("-1");
				} else {
					String responseRport = httpResponse.toString();
					Log.d(TAG, "responseRport==" + responseRport);
					try {
						JSONObject jsObj = new JSONObject(responseRport);
						int result = jsObj.getInt("result");
						if (callback != null)
							callback.onResponse(String.valueOf(result));
					} catch (Exception e) {
						e.printStackTrace();
						if (callback != null)
							callback.onResponse("-1");
					}
				}
			}

			@Override
			public void onFailure(int statusCode) {
				Log.d(TAG, "async_reportLocation onFailure");
				if (callback != null)
					callback.onResponse("-1");
			}

			@Override
			public void onError(Exception error) {
				Log.d(TAG, "async_reportLocation onError");
				if (callback != null)
					callback.onResponse("-1");
			}
		});
	}

	/**
	 * Convenience overload that passes the row id, as a string, as the reserved value.
	 */
	public void async_upload(final String filePath, final int id, final View view, final String receiveId, final String sendId, final String receiveName, final String chatType,
			final boolean needReply) {
		getMDSHttpPort();
		async_upload(filePath, id, view, receiveId, sendId, receiveName, chatType, String.valueOf(id), needReply);
	}

	/**
	 * Two-step upload. A GET to getUniqueFileId obtains a server file id, and then an UploadTask
	 * for filePath is queued against the MDS base URL. Failures of the id request go through
	 * sendUploadFailedToHandler, and failures during the upload come through
	 * UploadTaskListenerClass.
	 */
	public void async_upload(final String filePath, final int id, final View view, final String receiveId, final String sendId, final String receiveName, final String chatType, final String reserved,
			final boolean needReply) {

		getMDSHttpPort();

		String url = "http://" + GotaSettings.getInstance().getMdsServerIp() + ":" + MDSHttpPort + "/mdcs/fileUploadController/getUniqueFileId";
		// mNeedReply is a single field shared by every upload. The fileId reply uses this call's
		// needReply; the field is read again when UPLOAD_FILE_CONTINUE resumes a task, so the
		// value from the most recent async_upload call is the one that path uses.
		mNeedReply = needReply;
		Log.d("--eChathttp", "--HttpDownloadUtil--async_upload--url:" + url + "--filePath:" + filePath + "--id:" + id + "--receiveId:" + receiveId + "--sendId:" + sendId + "--receiveName:" + receiveName
				+ "--chatType:" + chatType);
		HttpClientUtil.getInstance().asyncHttpGet(url, null, new Callbacks() {
			@Override
			public void onResponse(Object httpResponse) {
				Log.d("--eChathttp", "--HttpDownloadUtil--async_upload--onResponse");
				String data = (String) httpResponse;
				if (TextUtils.isEmpty(data)) {
					Log.e("--eChathttp", "--HttpDownloadUtil--async_upload--data is empty return");
					return;
				}
				// For chat uploads (chatType set and not "defense_collection"), the response is
				// ignored when the row already has a recorded file id. A duplicate or late id
				// response therefore does not start a second upload of the same row.
				if (TextUtils.isEmpty(chatType) || chatType.equals("defense_collection")) {
					// do nothing
				} else {
					TransferFileInfo info = getTransferFileInfo(id);
					if (info != null && info.fileId != null) {
						Log.e("--eChathttp", "--HttpDownloadUtil--async_upload--this file has been get fileid! not process the responese");
						return;
					}
				}
				// The JSON body is parsed into GetFileIdResult. Its fileId is stored in the
				// transfer record and used as the UploadTask id, which the pause, resume and
				// cancel cases pass to the upload manager.
				GetFileIdResult fileIdResult = GsonUtils.jsonToBean2(data, GetFileIdResult.class);
				String fileId = fileIdResult.getFileId();
				if (TextUtils.isEmpty(chatType) || chatType.equals("defense_collection")) {
					// do nothing
				} else {
					// Only chat uploads get a transfer record and a provider update with status
					// 10. Defense collection uploads have no record, so refreshProgress finds
					// nothing for their progress messages.
					addTransferView(id, new TransferFileInfo(id, fileId, 0, view));
					MessageProviderHelper.updateHttpValues(MinotiaApp.getGlobalContext(), id, fileId, 10, -88);
				}

				String fileName = CommonUtils.getFileName(filePath);
				HttpSendFileInfo fileInfo = new HttpSendFileInfo(receiveId, sendId, fileName, receiveName, chatType, String.valueOf(id), fileId, "", reserved);
				// The upload target is the server root with the port only. This inner url shadows
				// the id request URL.
				String url = "http://" + GotaSettings.getInstance().getMdsServerIp() + ":" + MDSHttpPort;
				Log.d("--eChathttp", "--HttpDownloadUtil--async_upload--onresponse--url:" + url);
				// The listener captures the row id, this call's needReply and the send info, so
				// completion can reach valvotorManager and the handler without reading mNeedReply.
				UploadTask uploadTask = new UploadTask.Builder().setFileAllPath(filePath).setUrl(url).setId(fileId).setReceiverId(receiveId).setSenderId(sendId)
						.setListener(new UploadTaskListenerClass().setId(id).setMessageIFNeedReply(needReply).setHttpSendFileInfo(fileInfo)).build();
				mUploadManager.addUploadTask(uploadTask);
			}

			@Override
			public void onFailure(int statusCode) {
				Log.e("--eChathttp", "--HttpDownloadUtil--async_upload--onFailure--statuscode:" + statusCode);
				sendUploadFailedToHandler(id);
			}

			@Override
			public void onError(Exception error) {
				Log.e("--eChathttp", "--HttpDownloadUtil--async_upload--onError--");
				sendUploadFailedToHandler(id);
			}
		});
	}

	/**
	 * Queues a download and registers its view under id in the same call, before any listener
	 * message reaches the main thread. isDownloadFirstFrame switches the completion and error
	 * messages to their first-frame variants.
	 */
	public void download(final int id, final String path, final String fileId, final String fileName, final String savePath, final View view, final boolean isDownloadFirstFrame, final String senderId) {
		Log.d("--eChathttp", "--HttpDownloadUtil--download--fileId:" + fileId + "--url:" + path + "--fileName:" + fileName + "--id:" + id + "--savePath:" + savePath + "--senderId:" + senderId
				+ "--isDownloadFirstFrame:" + isDownloadFirstFrame);

		DownloadTask task = new DownloadTask.Builder().setFileId(fileId).setFileName(fileName).setUrl(path).setSenderId(senderId).setSavePath(savePath).build();
		addTransferView(id, new TransferFileInfo(id, fileId, 0, view));
		mDownloadManager.addDownloadTask(task, new DownloadTaskListenerClass().setId(id).setIsDownloadFirstFrame(isDownloadFirstFrame));

	}

	public Handler getHandler() {
		return mHandler;
	}

	public TransferFileInfo getTransferFileInfo(int id) {
		return mTransferFileList.get(id) != null ? mTransferFileList.get(id) : null;
	}

	/**
	 * Listener bound to one row id. It only turns download events into handler messages, so all
	 * view and provider work happens on the main thread.
	 */
	class DownloadTaskListenerClass implements DownloadTaskListener {

		private int id = 0;
		private boolean isDownloadFirstFrame = false;

		@Override
		public void onStart(DownloadTask task) {
			Log.d("--eChathttp", "--HttpDownloadUtil--downloadlistener--onStart");
		}

		@Override
		public void onPrepare(DownloadTask task) {
			Log.d("--eChathttp", "--HttpDownloadUtil--downloadlistener--onPrepare");
		}

		@Override
		public void onCancel(DownloadTask task) {
			Log.d("--eChathttp", "--HttpDownloadUtil--downloadlistener--onCancel");
		}

		@Override
		public void onPause(DownloadTask task) {
			Log.d("--eChathttp", "--HttpDownloadUtil-downloadlistener--onPause");
		}

		@Override
		public void onCompleted(DownloadTask task) {

			Log.d("--eChathttp", "--HttpDownloadUtil--downloadlistener--onCompleted");
			Message message = mHandler.obtainMessage();
			message.arg1 = id;
			// A first-frame download only posts its success code. A full download also attaches
			// the file name and starts a media scan of SAVE_PATH plus that name.
			if (isDownloadFirstFrame) {
				message.what = DOWNLOAD_FIRST_FRAME_SUCCEED;
			} else {
				message.what = DOWNLOAD_FILE_SUCCESS;

				if (task != null) {
					String fileName = task.getFileName();
					message.obj = fileName;

					new MediaScanner(MinotiaApp.getGlobalContext(), Define.SAVE_PATH + fileName, new MediaScanner.MediaScanListener() {

						@Override
						public void onScanFinish() {
							Log.d("--eChathttp", "--onScanFinish");

						}
					});
					Log.d("--eChathttp", "--HttpDownloadUtil--download succeed--fileName:" + fileName);
				}
			}

			// Also sent when task is null; obj then stays null and the handler skips the file name
			// update.
			mHandler.sendMessage(message);
		}

		@Override
		public void onDownloading(DownloadTask task) {

			// The percent is truncated for arg2, so 37.9 becomes progress 37. The log fires only
			// on exact multiples of ten, for example 40.0 but not 40.5.
			float percent = task.getPercent();
			int progress = (int) percent;
			if (percent % 10.0F == 0.0F) {
				Log.d("--eChathttp", "--HttpDownloadUtil--downloadlistener--onDownloading-limitlog-percent:" + percent);
			}
			Message message = mHandler.obtainMessage();
			message.what = REFRESH_FILE_PROGRESS;
			message.arg1 = id;
			message.arg2 = progress;
			mHandler.sendMessage(message);
		}

		@Override
		public void onError(DownloadTask task, int errorCode) {
			Log.e("--eChathttp", "--HttpDownloadUtil--downloadlistener--onError--isDownloadFirstFrame:" + isDownloadFirstFrame + "--errorCode:" + errorCode);
			Message message = mHandler.obtainMessage();
			message.arg1 = id;

			// A first-frame error sends only DOWNLOAD_FIRST_FRAME_FAILED. A full download error
			// carries the percent reached and also queues SHOW_TOAST with the error code 10 ms
			// later, so the toast follows the error message.
			if (isDownloadFirstFrame) {
				message.what = DOWNLOAD_FIRST_FRAME_FAILED;
			} else {
				message.what = DOWNLOAD_FILE_ERROR;
				message.arg2 = (int) task.getPercent();
			}

			mHandler.sendMessage(message);
			Log.d("--eChathttp", "--download--onerror--sendmessage");
			if (!isDownloadFirstFrame) {
				Message toastMessage = mHandler.obtainMessage();
				toastMessage.arg1 = errorCode;
				toastMessage.what = SHOW_TOAST;
				mHandler.sendMessageDelayed(toastMessage, 10);
				Log.d("--eChathttp", "--download--onerror--errorCode:" + errorCode);
			}
		}

		public DownloadTaskListenerClass setId(int id) {
			this.id = id;
			return this;
		}

		public DownloadTaskListenerClass setIsDownloadFirstFrame(boolean isDownloadFirstFrame) {
			this.isDownloadFirstFrame = isDownloadFirstFrame;
			return this;
		}
	}

	/**
	 * Listener bound to one upload row. It holds the send info that valvotorManager needs once the
	 * file is on the server.
	 */
	class UploadTaskListenerClass implements UploadTaskListener {

		private int id = 0;
		private HttpSendFileInfo fileInfo;
		private boolean taskNeedReply = false;

		@Override
		public void onStart(DownloadTask task) {
			Log.d("--eChathttp", "--HttpDownloadUtil--uploadlistener--onStart");
		}

		@Override
		public void onPrepare(DownloadTask task) {
			Log.d("--eChathttp", "--HttpDownloadUtil--uploadlistener--onPrepare");
		}

		@Override
		public void onCancel(DownloadTask task) {
			Log.d("--eChathttp", "--HttpDownloadUtil--uploadlistener--onCancel");
		}

		@Override
		public void onPause(UploadTask task) {
			Log.d("--eChathttp", "--HttpDownloadUtil--uploadlistener--onPause");
		}

		@Override
		public void onCompleted(UploadTask task, String url) {
			Log.d("--eChathttp", "--HttpDownloadUtil--uploadlistener--onCompleted--url:" + url);
			
			// Defense collection uploads do not go through valvotor. The uploaded URL is handed
			// straight to the callback, and no handler message is sent, so the provider row is not
			// updated for them.
			if("defense_collection".equals(fileInfo.getStrDesUType())) {
				if (callback != null) {
					callback.onResponse(url);
				}
			} else {

				fileInfo.setStrUrl(url);

				// A result of -1 from httpSendFile is reported like an upload error with -88. Any
				// other value counts as success, and the send info travels in obj so the handler
				// can send the reply.
				int result = valvotorManager.getInstance().httpSendFile(fileInfo);
				Log.d("--eChathttp", "--HttpDownloadUtil--uploadlistener--onCompleted--result:" + result);
				if (result == -1) {
					Message message = mHandler.obtainMessage();
					message.what = UPLOAD_FILE_ERROR;
					message.arg1 = id;
					message.arg2 = -88;
					mHandler.sendMessage(message);
					Log.e("--eChathttp", "--onCompleted --httpSendFile-jni-error--");
				} else {
					Log.d("--eChathttp", "----HttpDownloadUtil--uploadlistener--httpfileInfo:" + fileInfo.toString());
					Message message = mHandler.obtainMessage();
					message.what = UPLOAD_FILE_SUCCESS;
					message.arg1 = id;
					// Message carries only ints, so needReply is encoded in arg2 as 1 or 0 and
					// decoded again in the handler.
					message.arg2 = taskNeedReply ? 1 : 0;
					message.obj = fileInfo;
					mHandler.sendMessage(message);
				}
			}
			
		}

		@Override
		public void onUploading(UploadTask task, int percent) {
			// The percent is an int, so the log fires at 0, 10, 20 and so on, while every call
			// still posts a progress message.
			if (percent % 10 == 0) {
				Log.d("--eChathttp", "--HttpDownloadUtil--uploadlistener--onUploading--limitlog--percent:" + percent);
			}
			Message message = mHandler.obtainMessage();
			message.what = REFRESH_FILE_PROGRESS;
			message.arg1 = id;
			message.arg2 = percent;
			mHandler.sendMessage(message);
		}

		@Override
		public void onError(UploadTask task, int errorCode) {
			Log.e("--eChathttp", "--HttpDownloadUtil--uploadlistener--onError--errorCode:" + errorCode);
			// Error code -7 becomes UPLOAD_FILE_MERGE_FAILED, which the handler records with
			// status 15. Every other code becomes UPLOAD_FILE_ERROR, recorded with status 13. Both
			// carry the upload percent reached.
			if (-7 == errorCode) {
				Log.e("--eChathttp", "--we need to upload again");
				Message message = mHandler.obtainMessage();
				message.what = UPLOAD_FILE_MERGE_FAILED;
				message.arg1 = id;
				message.arg2 = task.getUpLoadPercent();
				mHandler.sendMessage(message);
			} else {
				Message message = mHandler.obtainMessage();
				message.what = UPLOAD_FILE_ERROR;
				message.arg1 = id;
				message.arg2 = task.getUpLoadPercent();
				mHandler.sendMessage(message);
			}
		}

		public UploadTaskListenerClass setId(int id) {
			this.id = id;
			return this;
		}

		public UploadTaskListenerClass setHttpSendFileInfo(HttpSendFileInfo fileInfo) {
			this.fileInfo = fileInfo;
			return this;
		}

		public UploadTaskListenerClass setMessageIFNeedReply(boolean needReply) {
			taskNeedReply = needReply;
			return this;
		}
	}

	/**
	 * Stores the percent in the record, then shows and updates the item's CircleView. A view that
	 * is not a CommonBaseView throws ClassCastException, which is caught and logged, so only the
	 * stored percent changes. The view is redrawn only when updateNewProgress returns true.
	 */
	public void refreshProgress(int id, int progress) {
		if (mTransferFileList.get(id) != null) {
			mTransferFileList.get(id).percent = progress;
			try {
				CommonBaseView view = (CommonBaseView) mTransferFileList.get(id).getView();
				CircleView circleView = null;
				if (view != null) {
					circleView = view.mCircleView;
				}

				if (circleView != null) {
					if (circleView.getVisibility() != View.VISIBLE) {
						circleView.setVisibility(View.VISIBLE);
					}
					circleView.setShowProgress(true);
					if (circleView.updateNewProgress(progress)) {
						Log.d("--eChathttp", "--HttpDownloadUtil--refreshProgress--id:" + id + "--progress:" + progress);
						circleView.invalidate();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("--eChathttp", "--HttpDownloadUtil--refreshProgress has an Exception");
			}
		}
	}

	/**
	 * Message codes for mHandler. The listeners post the progress, error, success, merge-failed
	 * and first-frame codes. The pause, continue and cancel codes are never posted in this class;
	 * their cases expect obj to hold a file id string or, for UPLOAD_FILE_CONTINUE, a
	 * CachedMessage.
	 */
	private static final int REFRESH_FILE_PROGRESS = 1001;
	private static final int DOWNLOAD_FILE_PAUSE = 1002;
	private static final int DOWNLOAD_FILE_CONTINUE = 1003;
	private static final int DOWNLOAD_FILE_CANCEL = 1004;
	private static final int DOWNLOAD_FILE_ERROR = 1005;
	private static final int DOWNLOAD_FILE_SUCCESS = 1006;

	private static final int UPLOAD_FILE_PAUSE = 1010;
	private static final int UPLOAD_FILE_CONTINUE = 1011;
	private static final int UPLOAD_FILE_CANCEL = 1012;
	private static final int UPLOAD_FILE_ERROR = 1013;
	private static final int UPLOAD_FILE_SUCCESS = 1014;
	private static final int UPLOAD_FILE_MERGE_FAILED = 1015;

	private static final int DOWNLOAD_FIRST_FRAME_SUCCEED = 1020;
	private static final int DOWNLOAD_FIRST_FRAME_FAILED = 1021;

	private static final int SHOW_TOAST = 1030;

	/**
	 * Bound to the main looper, so every case can touch views and show toasts whichever thread the
	 * transfer managers call back on. In most cases arg1 is the message row id, and the row's
	 * transfer status is written through MessageProviderHelper.updateHttpValues.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(android.os.Message msg) {
			int id = 0;
			int percent = 0;
			String fileId = "";
			String dirAllPath = "";
			int numberType = 0;
			String fromUser = "";
			String number = "";
			String receiverId = "";
			String senderId = "";
			String receiverName = "";
			String chatType = "";
			String newFileName = "";
			CachedMessage mCachedMsg = null;
			int errorCode = 0;

			Log.d("--eChathttp", "--handleMessage--msg.what:" + msg.what);
			switch (msg.what) {

			case REFRESH_FILE_PROGRESS:

				id = msg.arg1;
				percent = msg.arg2;
				if (percent % 10 == 0) {
					Log.d("--eChathttp", "--HttpDownloadUtil--mHandler-limitlog-REFRESH_FILE_PROGRESS");
				}
				refreshProgress(id, percent);
				break;

			case DOWNLOAD_FILE_PAUSE:

				fileId = (String) msg.obj;
				id = msg.arg1;
				if (mDownloadManager != null) {
					Log.d("--eChathttp", "--HttpDownloadUtil--mHandler--DOWNLOAD_FILE_PAUSE");
					mDownloadManager.pause(fileId);
				}
				// Status 21 is recorded even when there is no download manager to pause.
				MessageProviderHelper.updateHttpValues(MinotiaApp.getGlobalContext(), id, null, 21, -88);
				break;

			case DOWNLOAD_FILE_CONTINUE:

				fileId = (String) msg.obj;
				id = msg.arg1;
				if (mDownloadManager != null) {
					Log.d("--eChathttp", "--HttpDownloadUtil--mHandler--DOWNLOAD_FILE_CONTINUE");
					// Resume uses a fresh listener with isDownloadFirstFrame left false, so a
					// resumed task reports as a full download.
					mDownloadManager.resume(fileId, new DownloadTaskListenerClass().setId(id));
				}
				break;

			case DOWNLOAD_FILE_CANCEL:

				fileId = (String) msg.obj;
				id = msg.arg1;
				Log.d("--eChathttp", "--HttpDownloadUtil--mHandler--DOWNLOAD_FILE_CANCEL");
				// The record is dropped before cancelling, so a progress message still queued for
				// this id finds nothing to redraw.
				removeTransferView(id);
				if (mDownloadManager != null) {
					mDownloadManager.cancel(fileId);
				}
				break;

			case DOWNLOAD_FILE_ERROR:

				id = msg.arg1;
				percent = msg.arg2;
				Log.d("--eChathttp", "--HttpDownloadUtil--mHandler--DOWNLOAD_FILE_ERROR");
				MessageProviderHelper.updateHttpValues(MinotiaApp.getGlobalContext(), id, null, 23, percent);
				break;

			case DOWNLOAD_FILE_SUCCESS:

				id = msg.arg1;
				newFileName = (String) msg.obj;

				// Tells the item view's own handler, with what 2, that the download finished,
				// before the provider is updated. The upload success case sends what 1.
				TransferFileInfo info = getTransferFileInfo(id);

				if (info != null) {
					CommonBaseView view = (CommonBaseView) info.itemView;
					if (view != null && view.mHandler != null) {

						Message finishScanMsg = view.mHandler.obtainMessage();
						finishScanMsg.what = 2;

						view.mHandler.sendMessage(finishScanMsg);
					}
				}

				Log.d("--eChathttp", "--HttpDownloadUtil--mHandler--DOWNLOAD_FILE_SUCCESS--newFileName:" + newFileName);
				if (!TextUtils.isEmpty(newFileName)) {
					MessageProviderHelper.updateFileNameWhenDownloadComplete(MinotiaApp.getGlobalContext(), id, Define.SAVE_PATH + newFileName);
				}
				// Marks the row with status 22 and 100 percent, then drops the record, which ends
				// tracking for this id.
				MessageProviderHelper.updateHttpValues(MinotiaApp.getGlobalContext(), id, null, 22, 100);
				removeTransferView(id);
				break;

			case UPLOAD_FILE_PAUSE:

				fileId = (String) msg.obj;
				id = msg.arg1;
				if (mUploadManager != null) {
					Log.d("--eChathttp", "--HttpDownloadUtil--mHandler--UPLOAD_FILE_PAUSE--fileId:" + fileId);
					mUploadManager.pause(fileId);
				}
				MessageProviderHelper.updateHttpValues(MinotiaApp.getGlobalContext(), id, null, 11, -88);
				break;

			case UPLOAD_FILE_CONTINUE:

				// Rebuilds the upload from the cached row. A known fileId resumes the existing
				// task; an empty fileId restarts the whole async_upload flow with no view.
				// Receiver and chat type come from the number type. The sender number and the
				// receive-name argument both come from the local user.
				mCachedMsg = (CachedMessage) msg.obj;
				id = mCachedMsg.rowId;
				fileId = mCachedMsg.fileId;
				dirAllPath = mCachedMsg.getDisplayText();
				numberType = mCachedMsg.numberType;
				fromUser = mCachedMsg.fromUser;
				number = mCachedMsg.number;
				receiverId = getReceiveIdByNumberType(numberType, number, fromUser);
				senderId = CommonUtils.getLocalNumber();
				receiverName = CommonUtils.getLocalName();
				chatType = getChatTypeByNumberType(numberType);
				String displayTitle = CommonUtils.getFileName(dirAllPath);
				if (mUploadManager != null) {
					Log.d("--eChathttp", "--HttpDownloadUtil--mHandler--UPLOAD_FILE_CONTINUE--fileId:" + fileId);
					if (!TextUtils.isEmpty(fileId)) {
						// The cached message body is the reserved value here, while a fresh
						// async_upload uses the row id string.
						HttpSendFileInfo fileInfo = new HttpSendFileInfo(receiverId, senderId, displayTitle, receiverName, chatType, String.valueOf(id), fileId, "", mCachedMsg.body);
						mUploadManager.resume(fileId, new UploadTaskListenerClass().setId(id).setMessageIFNeedReply(mNeedReply).setHttpSendFileInfo(fileInfo));

					} else {
						async_upload(dirAllPath, id, null, receiverId, senderId, receiverName, chatType, mNeedReply);
					}
				}
				break;

			case UPLOAD_FILE_CANCEL:

				fileId = (String) msg.obj;
				id = msg.arg1;
				Log.d("--eChathttp", "--HttpDownloadUtil--mHandler--UPLOAD_FILE_CANCEL--fileId:" + fileId);
				removeTransferView(id);
				if (mUploadManager != null) {
					mUploadManager.cancel(fileId);
				}
				break;

			case UPLOAD_FILE_ERROR:

				id = msg.arg1;
				percent = msg.arg2;
				Log.d("--eChathttp", "--HttpDownloadUtil--mHandler--UPLOAD_FILE_ERROR");
				MessageProviderHelper.updateHttpValues(MinotiaApp.getGlobalContext(), id, null, 13, percent);
				break;

			case UPLOAD_FILE_SUCCESS:

				Log.d("--eChathttp", "--HttpDownloadUtil--mHandler--UPLOAD_FILE_SUCCESS");
				id = msg.arg1;
				// arg2 is 1 only when the listener was created with needReply set.
				boolean needReplay = msg.arg2 == 1 ? true : false;
				HttpSendFileInfo sendFileInfo = (HttpSendFileInfo) msg.obj;

				TransferFileInfo transferInfo = getTransferFileInfo(id);
				if (transferInfo != null) {
					Log.d("--eChathttp", "--HttpDownloadUtil--mHandler--UPLOAD_FILE_SUCCESS--info is not null");
					CommonBaseView view = (CommonBaseView) transferInfo.itemView;
					if (view != null && view.mHandler != null) {
						Log.d("--eChathttp", "--HttpDownloadUtil--mHandler--UPLOAD_FILE_SUCCESS--hanler is not null");
						Message finishScanMsg = view.mHandler.obtainMessage();
						finishScanMsg.what = 1;
						view.mHandler.sendMessage(finishScanMsg);
					}
				}

				// The reply is inserted before the provider status update and before the record is
				// removed.
				if (needReplay) {
					messageNeedReply(sendFileInfo);
				}

				MessageProviderHelper.updateHttpValues(MinotiaApp.getGlobalContext(), id, null, 12, 100);
				removeTransferView(id);
				break;

			case UPLOAD_FILE_MERGE_FAILED:

				id = msg.arg1;
				percent = msg.arg2;
				Log.d("--eChathttp", "--HttpDownloadUtil--mHandler--UPLOAD_FILE_MERGE_FAILED");
				MessageProviderHelper.updateHttpValues(MinotiaApp.getGlobalContext(), id, null, 15, percent);
				break;

			case DOWNLOAD_FIRST_FRAME_SUCCEED:
				Log.d("--eChathttp", "--HttpDownloadUtil--mHandler--download first frame succeed");
				id = msg.arg1;
				MessageProviderHelper.updateHttpValues(MinotiaApp.getGlobalContext(), id, null, 30, -88);
				break;

			// Only logged; the row's status is left unchanged.
			case DOWNLOAD_FIRST_FRAME_FAILED:
				Log.e("--eChathttp", "--HttpDownloadUtil--mHandler--download first frame failed");
				break;

			case SHOW_TOAST:
				errorCode = msg.arg1;
				Log.e("--eChathttp", "--HttpDownloadUtil--mHandler--download error show toast--errorCode:" + errorCode);
				// Codes -6, 404 and -1 each map to a toast string; any other code is only logged.
				if (errorCode == -6) {
					Log.d("--eChathttp", "--storage_not_enough_or_no_sdcard--showtoast");
					CommonUtils.showToast(MinotiaApp.getGlobalContext(), R.string.storage_not_enough_or_no_sdcard);
				} else if (errorCode == 404) {
					Log.d("--eChathttp", "--file not found--showtoast");
					CommonUtils.showToast(MinotiaApp.getGlobalContext(), R.string.file_lose_efficacy);
				} else if (errorCode == -1) {
					Log.d("--eChathttp", "--down load file not found--showtoast");
					CommonUtils.showToast(MinotiaApp.getGlobalContext(), R.string.file_not_found);
				}
				break;
			}
		}
	};

	/**
	 * Replaces the view of an existing record. Ids without a record are ignored, so this never
	 * starts tracking a transfer; addTransferView does that.
	 */
	public void refreshTransferView(int id, View view) {
		if (mTransferFileList.get(id) != null) {
			mTransferFileList.get(id).setView(view);
		}
	}

	/**
	 * After this, responses of pending requests are dropped, because every response path checks
	 * callback for null.
	 */
	public void removeCallback() {
		this.callback = null;
	}

	public void removeTransferView(int id) {
		if (mTransferFileList.get(id) != null) {
			mTransferFileList.remove(id);
		}
	}

	/**
	 * Inserts, through MessageHelper, a message whose text is the situation_rep_success string,
	 * using both JIDs from the send info.
	 */
	public void replyMessage(String strToJID, String strDesJID) {
		MessageHelper.getInstance().insertMessage(strToJID, MinotiaApp.getGlobalContext().getString(R.string.situation_rep_success), 0, 1, "", "echat", strDesJID,
				2);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Receives every query and report outcome as a string: the response text, the server's result
	 * code, a fallback value, or the uploaded URL of a defense collection upload.
	 */
	public interface Callback {
		void onResponse(String data);
	}

}
