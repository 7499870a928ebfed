/*
 * Displays one chat message as either a received or a sent bubble and carries out the actions the
 * user can take on it. onBindData stores the CachedMessage, shows the receive or send group, and
 * builds a body view by bodyType. That body is an inflated text, audio or push-to-talk record
 * layout, or a File, Pic, Video or Location view whose transfer progress is restored from
 * HttpDownloadUtil. Body taps go to dispatchClickEvent, which opens, downloads or resends by
 * bodyType and status, and a long press shows a reusable copy, forward, delete and save dialog.
 * Audio playback uses a MediaPlayer created for each play and released in stopPlayMedia, with
 * audio focus and a StateCallback notified around it. While a message has status 10 or 20 the row
 * stays registered with RegistController, so onAttachFailed can pause that transfer.
 */
package com.minotia.main.message;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.internal.view.SupportMenu;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.RegistController;
import com.minotia.common.StateCallback;
import com.minotia.common.CommonUtils;
import com.minotia.main.call.CallNumberHelper;
import com.minotia.main.call.MusicController;
import com.minotia.main.message.http.Define;
import com.minotia.main.message.http.HttpDownloadUtil;
import com.minotia.main.message.http.TransferFileInfo;
import com.minotia.main.message.http.view.CommonBaseView;
import com.minotia.main.message.http.view.FileView;
import com.minotia.main.message.http.view.LocationView;
import com.minotia.main.message.http.view.PicView;
import com.minotia.main.message.http.view.VideoView;
import com.minotia.map.ShowLocationActivity;
import com.minotia.provider.message.CachedMessage;
import com.minotia.provider.message.MessageHelper;
import com.minotia.provider.message.MessageProviderHelper;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.PubDefine;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.d.mms.MmsManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.valvotor.MessageInfo;

/**
 * Implements the player, click, attach, progress and body-view callbacks itself, so the same
 * instance is handed to MediaPlayer, its child views, RegistController and the body views. It
 * expects a layout containing the receive_body, send_body, message_send_state, message_send,
 * message_receive, terminal type and user_name ids looked up in onFinishInflate.
 */
public class MessageLayout extends RelativeLayout implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, android.view.View.OnClickListener, View.OnLongClickListener,
        RegistController.AttachCallback, MessageReceiver.UpdateProgressListener,
        CommonBaseView.onClickAndPickListener {

    public static final boolean DEBUG = true;

    public static final String TAG = "MessageLayout";

    private Context mContext;

    /**
     * True from the start of a play in audioClick until stopPlayMedia; it guards stopPlayMedia and
     * tells onBindData to restart the icon animation on a rebound row.
     */
    private boolean mIsPlaying = false;

    /**
     * Created fresh by initAudio for every play and set back to null by stopPlayMedia after
     * release, so it is only usable while mIsPlaying is true.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Listener set through registPlayState; signalStateChanged and setError skip it when it is
     * null.
     */
    private StateCallback mStateChangedListener;

    /**
     * Message currently bound by onBindData; nearly every method reads it, so none of them may run
     * before the first bind.
     */
    private CachedMessage mMessageCache;

    private ViewGroup mReceiveBody;

    private ViewGroup mSendBody;

    private View body;

    private TextView mDate;

    private ImageView mSendState;

    private TextView mUserName;

    private TextView mTvDown;

    private TextView mTvMessageName;

    private ImageView mTerminalTypeSend;

    private ImageView mTerminalTypeReceive;

    /**
     * Mirrors the showDate flag of the last showDateTime call; showUserInfo adds a 75-pixel top
     * margin when it is true.
     */
    private Boolean isShow;

    /**
     * Icons of the audio and push-to-talk bodies, each set by its bind method and kept across
     * rebinds, which is why stopPlayMedia checks both for null and resets whichever exists.
     */
    private ImageView audio;

    private ImageView record;

    /**
     * Animation of the playing icon; audioClick and the restart posted by onBindData take it from
     * the icon's drawable after swapping in an animated resource.
     */
    private AnimationDrawable animationDrawable;

    private ViewGroup mSendGroup;

    private ViewGroup mReceiveGroup;;

    /**
     * Optional listener told by reSendMessage to drop the cached row before the message is sent
     * again.
     */
    private CacheChanged mCacheChanged;

    private LayoutInflater mInflater;

    /**
     * Long-click dialog, created on first use and reused afterwards with only its position
     * updated.
     */
    AlertDialog mDialog;

    /**
     * Content of the long-click dialog, inflated once in the constructor and shared by every show.
     */
    private View mDialogView;

    private EditText mEditName;

    /**
     * Extension including its dot, taken by checkFileExsist and appended by serializePath and by
     * the save dialog's confirm button.
     */
    private String mEndSuffix;

    /**
     * Horizontal margin in pixels on the side away from the bubble; the constructor replaces the
     * default with the width of the list_icon_4g drawable.
     */
    private int width = 96;

    /**
     * Clears the target container before adding, because the row is rebound for different messages
     * and must show only the current body; the other container keeps its old children but is
     * hidden by showSend or showReceive.
     */
    private void addBodyView(boolean isSend) {
        if (DEBUG) {
            Log.d(TAG, " add body view send " + isSend);
        }
        if (isSend) {
            mSendBody.removeAllViews();
            mSendBody.addView(createBodyView());
        } else {
            mReceiveBody.removeAllViews();
            mReceiveBody.addView(createBodyView());
        }
    }

    /**
     * Called by RegistController on an attach failure while this row is registered. For status 10
     * it posts message 1010, and for status 20 message 1002, to the HttpDownloadUtil handler with
     * the fileId as obj and the rowId as arg1, then unregisters so the same transfer is not paused
     * twice. Other statuses do nothing, and the result is always false.
     */
    @Override
    public boolean onAttachFailed(PubDefine.Flags flag) {
        if (DEBUG) {
            Log.d(TAG, "onAttachFailed");
            Log.d(TAG, "id:" + mMessageCache.rowId + "status:"
                    + mMessageCache.status);
        }
        switch (mMessageCache.status) {
            case 10: {
                Log.d(TAG, "sendmessage UPLOAD_FILE_PAUSE");
                Message msg = HttpDownloadUtil.getInstance().getHandler()
                        .obtainMessage();
                msg.what = 1010;
                msg.obj = mMessageCache.fileId;
                msg.arg1 = mMessageCache.rowId;
                HttpDownloadUtil.getInstance().getHandler().sendMessage(msg);
                RegistController.getInstance().removeCallback(MessageLayout.this);
            }
                break;
            case 20: {
                Log.d(TAG, "sendmessage DOWNLOAD_FILE_PAUSE");
                Message msg = HttpDownloadUtil.getInstance().getHandler()
                        .obtainMessage();
                msg.what = 1002;
                msg.obj = mMessageCache.fileId;
                msg.arg1 = mMessageCache.rowId;
                HttpDownloadUtil.getInstance().getHandler().sendMessage(msg);
                RegistController.getInstance().removeCallback(MessageLayout.this);
            }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onAttachSuccess() {

    }

    /**
     * Toggles playback. Starting tells the listener state 2 with this row, builds and prepares a
     * new player, takes music-stream focus and starts it, then swaps the icon to message_voice for
     * body type 2 or message_record for type 18. Stopping tells the listener state 0 with no row
     * and releases the player.
     */
    private void audioClick() {
        if (DEBUG) {
            Log.d(TAG, " on audio click " + mIsPlaying);
        }
        if (!mIsPlaying) {
            signalStateChanged(2, this);
            initAudio();
            mIsPlaying = true;
            // Focus is requested before start so that mAudioFocusListener can stop this row as
            // soon as another player takes focus.
            MusicController.getInstance().requestAudioFocus(
                    mAudioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            mMediaPlayer.start();
            // The resource is set before getDrawable because only the animated resources yield an
            // AnimationDrawable to start.
            if (mMessageCache.bodyType == 2 && audio != null) {
                audio.setImageResource(R.drawable.message_voice);
                animationDrawable = (AnimationDrawable) audio.getDrawable();
            } else if (mMessageCache.bodyType == 18 && record != null) {
                record.setImageResource(R.drawable.message_record);
                animationDrawable = (AnimationDrawable) record.getDrawable();
            }
            if (animationDrawable != null) {
                animationDrawable.start();
            }
        } else {
            signalStateChanged(0, null);
            stopPlayMedia();
            mIsPlaying = false;
        }
    }

    /**
     * Gives the audio icon the incoming or outgoing still image by messageType, where 1 is the
     * side onBindData shows as received. Taps show the broken-file toast for status 23 and the
     * downloading toast for status 20; any other status plays or stops.
     */
    private void bindAudioBody(View view) {
        audio = (ImageView) view.findViewById(R.id.audio);
        if (mMessageCache.messageType == 1) {
            audio.setImageResource(R.drawable.message_viice_other);
        } else {
            audio.setImageResource(R.drawable.message_viice_me);
        }

        audio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMessageCache != null) {
                    if (mMessageCache.status == 23) {
                        Log.d(TAG, "audio file is broken");
                        CommonUtils.showToast(mContext, R.string.audio_file_broken);
                    } else if (mMessageCache.status == 20) {
                        Log.d(TAG, "audio file is downloading");
                        CommonUtils.showToast(mContext, R.string.audio_file_downloading);
                    } else {
                        audioClick();
                    }
                }
            }
        });
    }

    /**
     * Progress ring of the current file, picture, video or location body, set by the four bind
     * methods that create a CommonBaseView; updateProgress draws on it.
     */
    CircleView mCircleView;

    /**
     * Last CommonBaseView created; dispatchClickEvent reads its location and doReSendFailedMessage
     * hands it to a new TransferFileInfo.
     */
    private CommonBaseView bodyView;

    /**
     * Creates a FileView that handles its own clicks and calls this row back through
     * onClickAndPickListener. If HttpDownloadUtil still tracks a transfer for this rowId, its
     * percent is shown, its fileId replaces the one in the view's data when non-empty, and
     * refreshTransferView ties further progress to this new view instead of one from an earlier
     * bind.
     */
    private View bindFileBody() {
        Log.d("--eChathttp", "--MessageLayout--bindFileBody");
        bodyView = new FileView(getContext());
        bodyView.setOnClickListener(bodyView);
        bodyView.setOnClickAndPickListener(MessageLayout.this);
        bodyView.setData(mMessageCache);
        mCircleView = bodyView.mCircleView;

        TransferFileInfo transferFileInfo = HttpDownloadUtil.getInstance()
                .getTransferFileInfo(mMessageCache.rowId);
        if (transferFileInfo != null) {
            Log.d("--eChathttp",
                    "--MessageLayout--FileView--use savedInfo" + "--percent:"
                            + transferFileInfo.percent + "--fileId:"
                            + transferFileInfo.fileId);
            bodyView.mCircleView.showProgress(transferFileInfo.percent);
            if (!TextUtils.isEmpty(transferFileInfo.fileId)) {
                if (bodyView.mData != null) {
                    bodyView.mData.fileId = transferFileInfo.fileId;
                }
            }
            HttpDownloadUtil.getInstance().refreshTransferView(
                    mMessageCache.rowId, bodyView);
        }
        return bodyView;
    }

    /**
     * Same restore sequence as bindFileBody with a LocationView, whose location dispatchClickEvent
     * later reads through bodyView.
     */
    private View bindLocationBody(View view) {
        bodyView = new LocationView(getContext());
        bodyView.setOnClickAndPickListener(MessageLayout.this);
        bodyView.setOnClickListener(bodyView);
        bodyView.setData(mMessageCache);
        mCircleView = bodyView.mCircleView;
        TransferFileInfo transferFileInfo = HttpDownloadUtil.getInstance()
                .getTransferFileInfo(mMessageCache.rowId);
        if (transferFileInfo != null) {
            Log.d("--eChathttp",
                    "--MessageLayout--PicView--use savedInfo" + "--percent:"
                            + transferFileInfo.percent + "--fileId:"
                            + transferFileInfo.fileId);
            bodyView.mCircleView.showProgress(transferFileInfo.percent);
            if (!TextUtils.isEmpty(transferFileInfo.fileId)) {
                if (bodyView.mData != null) {
                    bodyView.mData.fileId = transferFileInfo.fileId;
                }
            }
            HttpDownloadUtil.getInstance().refreshTransferView(
                    mMessageCache.rowId, bodyView);
        }
        return bodyView;
    }

    /**
     * Same restore sequence as bindFileBody with a PicView for picture messages.
     */
    private View bindMediaBody() {
        Log.d("--eChathttp", "--MessageLayout--bindMediaBody");
        bodyView = new PicView(getContext());
        bodyView.setOnClickListener(bodyView);
        bodyView.setOnClickAndPickListener(MessageLayout.this);
        bodyView.setData(mMessageCache);
        mCircleView = bodyView.mCircleView;

        TransferFileInfo transferFileInfo = HttpDownloadUtil.getInstance()
                .getTransferFileInfo(mMessageCache.rowId);
        if (transferFileInfo != null) {
            Log.d("--eChathttp",
                    "--MessageLayout--PicView--use savedInfo" + "--percent:"
                            + transferFileInfo.percent + "--fileId:"
                            + transferFileInfo.fileId);
            bodyView.mCircleView.showProgress(transferFileInfo.percent);
            if (!TextUtils.isEmpty(transferFileInfo.fileId)) {
                if (bodyView.mData != null) {
                    bodyView.mData.fileId = transferFileInfo.fileId;
                }
            }
            HttpDownloadUtil.getInstance().refreshTransferView(
                    mMessageCache.rowId, bodyView);
        }
        return bodyView;
    }

    /**
     * Fills the push-to-talk record layout with the duration from getDurationSeconds plus a fixed
     * suffix character, and the incoming or outgoing icon by messageType. Taps on record_layout
     * toggle playback directly, without the status checks of the audio body.
     */
    private void bindPttRecordBody(View v) {
        record = (ImageView) v.findViewById(R.id.record);
        TextView time = (TextView) v.findViewById(R.id.ptt_record_time);
        time.setText(mMessageCache.getDurationSeconds() + "\u301e");
        View rl_record = v.findViewById(R.id.record_layout);
        if (mMessageCache.messageType == 1) {
            record.setImageResource(R.drawable.icon_message_voice_r);
        } else {
            record.setImageResource(R.drawable.message_voice_me);
        }
        if(rl_record != null){
            rl_record.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMessageCache != null) {
                        audioClick();
                    }
                }
            });
        }
    }

    /**
     * Body types 12 to 17 show a fixed string resource instead of the stored text; every other
     * type, including 0 and 10, shows mMessageCache.body. The colour chosen by createBodyView is
     * applied first.
     */
    private void bindTextBody(View view, int defaultColor) {
        final TextView contentView = (TextView) view
                .findViewById(R.id.body_summary);
        contentView.setTextColor(defaultColor);
        switch (mMessageCache.bodyType) {
            case 12:
                contentView.setText(R.string.miss_private_voice);
                break;
            case 13:
                contentView.setText(R.string.miss_private_video);
                break;
            case 14:
                contentView.setText(R.string.private_voice);
                break;
            case 15:
                contentView.setText(R.string.group_voice);
                break;
            case 16:
                contentView.setText(R.string.private_video);
                break;
            case 17:
                contentView.setText(R.string.group_video);
                break;
            default:
                contentView.setText(mMessageCache.body);
                break;
        }
    }

    /**
     * Like bindFileBody with a VideoView, except that a message with status 30 shows 0 percent
     * instead of the saved percent.
     */
    @SuppressLint({"NewApi", "NewApi", "NewApi"})
    private View bindVideoBody() {
        Log.d("--eChathttp", "--MessageLayout--bindVideoBody");
        bodyView = new VideoView(getContext());
        bodyView.setOnClickListener(bodyView);
        bodyView.setOnClickAndPickListener(MessageLayout.this);
        bodyView.setData(mMessageCache);
        mCircleView = bodyView.mCircleView;
        TransferFileInfo transferFileInfo = HttpDownloadUtil.getInstance()
                .getTransferFileInfo(mMessageCache.rowId);
        if (transferFileInfo != null) {
            Log.d("--eChathttp",
                    "--MessageLayout--VideoView--use savedInfo" + "--percent:"
                            + transferFileInfo.percent + "--fileId:"
                            + transferFileInfo.fileId);
            if (mMessageCache.status == 30) {
                bodyView.mCircleView.showProgress(0);
            } else {
                bodyView.mCircleView.showProgress(transferFileInfo.percent);
            }

            if (!TextUtils.isEmpty(transferFileInfo.fileId)) {
                if (bodyView.mData != null) {
                    bodyView.mData.fileId = transferFileInfo.fileId;
                }

            }
            HttpDownloadUtil.getInstance().refreshTransferView(
                    mMessageCache.rowId, bodyView);
        }

        return bodyView;
    }

    /**
     * Puts the body on the system clipboard as plain text labelled message; reached from the copy
     * button, which only appears for body type 0.
     */
    private void changeCopyState() {
        ClipboardManager cm = (ClipboardManager) mContext
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("message", mMessageCache.body);
        cm.setPrimaryClip(clipData);
    }

    /**
     * Starts whatever activity handles the com.minotia.message.forward action with the row id and
     * number; no FLAG_ACTIVITY_NEW_TASK is set, so getContext() must be an Activity.
     */
    private void changeForward() {
        Intent intent = new Intent();
        intent.setAction("com.minotia.message.forward");
        intent.putExtra("_id", mMessageCache.rowId);
        intent.putExtra("number", mMessageCache.number);
        getContext().startActivity(intent);

    }

    /**
     * When a file already exists at body, splits the name at its last dot and opens the save-name
     * dialog, returning whether it did; for example /x/clip.mp4 gives fileName /x/clip and
     * mEndSuffix .mp4. The path is expected to contain a dot.
     */
    private boolean checkFileExsist(String body, View v) {
        if (new File(body).exists()) {
            String fileName = mMessageCache.body.substring(0,
                    body.lastIndexOf("."));
            mEndSuffix = mMessageCache.body.substring(body.lastIndexOf("."));
            createDialogSaveFile(body, fileName, v);
            if (DEBUG) {
                Log.d(TAG, "checkFileExsist return true");
            }
            return true;
        }

        if (DEBUG) {
            Log.d(TAG, "checkFileExsist return false");
        }
        return false;
    }

    /**
     * Prepares the bubble and returns the body for the current bodyType. Types 1, 5 and 11 get no
     * bubble background, so the picture, video or map fills the body; all other types get the send
     * and receive selectors. A body type missing from the switch leaves the result null.
     */
    private View createBodyView() {
        View view = null;
        if (mMessageCache.bodyType == 1
                || mMessageCache.bodyType == 5
                || mMessageCache.bodyType == 11) {
            mSendBody.setBackgroundResource(0);
            mReceiveBody.setBackgroundResource(0);
        } else {

            mSendBody.setBackgroundResource(R.drawable.message_send_selector);
            mReceiveBody
                    .setBackgroundResource(R.drawable.message_receive_selector);
        }
        // The failure icon is hidden first, so a rebound row never keeps the previous message's
        // icon.
        mSendState.setVisibility(View.GONE);
        if (DEBUG) {
            Log.d(TAG, "mMessageCache.mStatus:" + mMessageCache.status);
        }
        // A non-text message with status 13 is uploaded again on each bind until three attempts
        // are counted: counts 0, 1 and 2 call doReUploadFileMessage, which raises the count when
        // it sends, and from 3 on the failure icon is shown instead. Statuses 1 and 23 always show
        // the icon.
        if (mMessageCache.status == 13
                && (mMessageCache.bodyType != 0)) {
            if (DEBUG) {
                Log.d(TAG, "errorcount:" + mMessageCache.uploadErrorCount);
            }
            if (mMessageCache.uploadErrorCount < 3) {
                doReUploadFileMessage();
            } else {
                mSendState.setVisibility(View.VISIBLE);
            }
        } else if (mMessageCache.status == 1
                || mMessageCache.status == 23) {
            mSendState.setVisibility(View.VISIBLE);
        }
        switch (mMessageCache.bodyType) {
            case 0:
            case 10:
                view = mInflater.inflate(R.layout.message_body_text, null,
                        false);
                // Type 10 is drawn in SupportMenu.CATEGORY_MASK, 0xFFFF0000, which as an ARGB
                // colour is opaque red; type 0 keeps color_353c40.
                int defaultColor = getResources().getColor(
                        R.color.color_353c40);
                if (mMessageCache.bodyType == 10) {
                    defaultColor = SupportMenu.CATEGORY_MASK;
                }
                bindTextBody(view, defaultColor);
                break;
            case 1:
                view = bindMediaBody();
                break;
            case 2:
                // With a null root, inflate ignores attachToRoot and returns the inflated layout
                // itself.
                view = mInflater
                        .inflate(R.layout.body_type_audio, null, true);
                bindAudioBody(view);
                break;

            // Types 12 and 13 show their fixed strings in the same red as type 10.
            case 12:
            case 13:
                view = mInflater.inflate(R.layout.message_body_text, null,
                        false);
                bindTextBody(view, SupportMenu.CATEGORY_MASK);
                break;

            case 14:
            case 15:
            case 16:
            case 17:
                view = mInflater.inflate(R.layout.message_body_text, null,
                        false);
                bindTextBody(view,
                        getResources().getColor(R.color.color_353c40));
                break;
            case 18:
                view = mInflater.inflate(R.layout.body_type_ptt_record,
                        null, true);
                bindPttRecordBody(view);
                break;
            case 5:
                view = bindVideoBody();
                break;
            case 4:
                view = bindFileBody();
                break;
            case 11:
                view = bindLocationBody(view);
                break;

        }
        return view;
    }

    /**
     * Asks for a save name, prefilled with the first free numbered variant of fileName from
     * getDefaultPath, so the user edits the name without its extension. The negative button
     * downloads under the message's display text; the positive button downloads under the edited
     * text with mEndSuffix appended. mEditName is replaced on every call.
     */
    private void createDialogSaveFile(String mBody, String fileName,
                                      final View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.choose_save_name);
        mEditName = new EditText(mContext);

        String defaultPath = getDefaultPath(fileName);
        builder.setView(mEditName);
        mEditName.setText(defaultPath);
        builder.setNegativeButton(R.string.choose_save_cover,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        startDownFile(mMessageCache.getDisplayText(), v);
                    }
                });
        builder.setPositiveButton(R.string.choose_save_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        String editName = mEditName.getText().toString();
                        editName += mEndSuffix;

                        startDownFile(editName, v);
                    }
                });

        builder.create().show();
    }

    /**
     * Chooses the tap action by bodyType and then status. Pictures (1) need a thumbnail, resend on
     * 11 or 13 and open on 22 or 12; audio (2) toggles playback; locations (11) open only on 22;
     * files (4) open on 22, download on 24 and resend on 11 or 13. Videos (5) download on 24, 20,
     * 32 or 30, open on 22 or 12 and resend on 11 or 13. Any other pair does nothing.
     */
    private void dispatchClickEvent() {
        switch (mMessageCache.bodyType) {
            case 1:
                if (mMessageCache.thumbnail != null) {
                    if (mMessageCache.status == 11
                            || mMessageCache.status == 13) {
                        doReSendFailedMessage();
                    } else if (mMessageCache.status == 22
                            || mMessageCache.status == 12) {
                        startPickImage();
                    }
                }
                break;

            case 2:
                audioClick();
                break;
            case 11:
                switch (mMessageCache.status) {
                    case 22:
                        LocationMsg locationMsg = bodyView.getLocation();
                        if (locationMsg != null) {
                            startOpenLocation(locationMsg);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (mMessageCache.status) {
                    case 22:
                        startOpenFile();
                        break;
                    case 24:
                        startDownFile(mMessageCache.body, null);
                        break;
                    case 11:
                    case 13:
                        doReSendFailedMessage();
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                if (mMessageCache.status == 24
                        || mMessageCache.status == 20
                        || mMessageCache.status == 32
                        || mMessageCache.status == 30) {
                    startDownVideo(null);
                } else if (mMessageCache.status == 22
                        || mMessageCache.status == 12) {

                    // start open video
                    startPickVideo();
                } else if (mMessageCache.status == 11
                        || mMessageCache.status == 13) {
                    doReSendFailedMessage();
                }
            default:
                break;
        }
    }

    /**
     * Sends a failed message again. It does nothing when there is no GotaSystem or the service
     * state is not 0. When the message login is not ready it shows a toast, starts a login and
     * returns, so the user has to tap again once logged in. The failure icon is hidden before the
     * resend is queued.
     */
    private void doReSendFailedMessage() {
        if (DEBUG) {
            Log.d(TAG, "doReSendFailedMessage");
        }

        GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
        if (gotaSystem != null) {
            if (gotaSystem.getCurrentServiceState() != 0) {// disconnect!!
                return;
            }

            if (!gotaSystem.isMmsLoginReady()) {
                if (DEBUG) {
                    Log.d(TAG, "checkXMPPLoginState is false");
                }
                CommonUtils.showToast(mContext,
                        R.string.message_service_unregist);
                MmsManager.getInstance().login();
                return;
            }
            mSendState.setVisibility(View.GONE);
            // File types (4, 1, 5) are handed to the transfer handler again with status 10, or
            // with status 20 as a resumed download when a received file failed (23). Text (0) is
            // sent again as a message whose id is the rowId.
            if (mMessageCache.bodyType == 4
                    || mMessageCache.bodyType == 1
                    || mMessageCache.bodyType == 5) {
                // Example: status 23 becomes 20 and posts DOWNLOAD_FILE_CONTINUE with the fileId,
                // while status 11 or 13 becomes 10 and posts 1011 with the CachedMessage itself;
                // arg1 carries the rowId in both cases.
                boolean download = mMessageCache.status == 23;
                mMessageCache.status = download ? 20 : 10;
                Message msg = HttpDownloadUtil.getInstance().getHandler()
                        .obtainMessage();
                msg.what = download ? Define.Message.DOWNLOAD_FILE_CONTINUE : 1011;
                msg.obj = download ? mMessageCache.fileId : mMessageCache;
                msg.arg1 = mMessageCache.rowId;
                HttpDownloadUtil.getInstance().getHandler().sendMessage(msg);
                // A TransferFileInfo is registered only when none exists, so progress of the
                // resent transfer reaches the current bodyView.
                if (HttpDownloadUtil.getInstance().getTransferFileInfo(
                        mMessageCache.rowId) == null) {
                    Log.d("--eChathttp",
                            "--continue upload--addTransferView");
                    HttpDownloadUtil.getInstance().addTransferView(
                            mMessageCache.rowId,
                            new TransferFileInfo(mMessageCache.rowId,
                                    mMessageCache.fileId, mMessageCache.seen,
                                    bodyView));
                }
                // The new status and the tracked percent are written to the provider, with -88
                // when no transfer is tracked.
                TransferFileInfo transferFileInfo = HttpDownloadUtil
                        .getInstance().getTransferFileInfo(mMessageCache.rowId);
                int percent = transferFileInfo != null ? transferFileInfo.percent
                        : -88;
                MessageProviderHelper.updateHttpValues(getContext(),
                        mMessageCache.rowId, null, mMessageCache.status,
                        percent);
            } else if (mMessageCache.bodyType == 0) {
                // The rowId, as a string, is the message id given to sendText and to
                // updateMessageInfo, which stores status 12 with the raised error count.
                long rowId = mMessageCache.rowId;
                CallNumberHelper.MessageNumber number = CallNumberHelper
                        .getInstance().getCurrentNumber();
                gotaSystem.sendText(new MessageInfo(CommonUtils
                        .getLocalNumber(), number.getSendNumber(),
                        number.chatType, mMessageCache.body, null, String
                        .valueOf(rowId)));
                if (DEBUG) {
                    Log.d(TAG, "resendText--msgId:" + String.valueOf(rowId));
                }
                mMessageCache.uploadErrorCount++;
                MessageHelper.getInstance().updateMessageInfo(
                        12,
                        String.valueOf(rowId), mMessageCache.uploadErrorCount);

            }
        }
    }

    /**
     * Automatic retry used by createBodyView for file, picture and video bodies. Unlike
     * doReSendFailedMessage it does not stop when login is not ready: it starts a login and still
     * posts message 1011 with the CachedMessage, without arg1. Each call raises uploadErrorCount
     * and stores it with status 10 and the percent, and that count is what ends the retries after
     * three.
     */
    private void doReUploadFileMessage() {
        if (DEBUG) {
            Log.d(TAG, "doReUploadFileMessage");
        }

        GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
        if (gotaSystem != null) {
            if (gotaSystem.getCurrentServiceState() != 0) {// disconnect!!
                return;
            }
            if (mMessageCache.bodyType == 4
                    || mMessageCache.bodyType == 1
                    || mMessageCache.bodyType == 5) {
                mMessageCache.status = 10;
                if (!gotaSystem.isMmsLoginReady()) {
                    if (DEBUG) {
                        Log.d(TAG, "checkXMPPLoginState is false");
                    }
                    MmsManager.getInstance().login();
                }
                Message msg = HttpDownloadUtil.getInstance().getHandler()
                        .obtainMessage();
                msg.what = 1011;
                msg.obj = mMessageCache;
                HttpDownloadUtil.getInstance().getHandler().sendMessage(msg);
                TransferFileInfo transferFileInfo = HttpDownloadUtil
                        .getInstance().getTransferFileInfo(mMessageCache.rowId);
                int percent = transferFileInfo != null ? transferFileInfo.percent
                        : -88;

                mMessageCache.uploadErrorCount++;
                MessageProviderHelper.updateHttpValuesWithErrorCount(
                        getContext(), mMessageCache.rowId, null,
                        mMessageCache.status, percent,
                        mMessageCache.uploadErrorCount);
            }
        }
    }

    /**
     * Delegates to serializePath, so the default is the first numbered name that is still free,
     * without the extension.
     */
    private String getDefaultPath(String fileName) {
        return serializePath(fileName);
    }

    private String getMIMEType(File file) {

        String type = "*/*";
        String fName = file.getName();
        // 获取后缀名前的分隔符"."在fName中的位置。
        int dotIndex = fName.lastIndexOf(".");
        if (dotIndex < 0) {
            return type;
        }
        /* 获取文件的后缀名 */
        String end = fName.substring(dotIndex + 1, fName.length()).toLowerCase();
        if (TextUtils.isEmpty(end)) {
            return type;
        }

        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
        if (DEBUG) {
            Log.d(TAG, "type:" + type);
        }

        type = (TextUtils.isEmpty(type)) ? "*/*" : type;

        return type;

    }

    /**
     * Builds a micro video thumbnail for path and scales it to the view_height_size_93 and
     * view_height_size_150 dimensions as width and height; returns null when no thumbnail can be
     * made.
     */
    private Bitmap getThumb(String path) {
        Bitmap fsDThumb = ThumbnailUtils.createVideoThumbnail(path,
                MediaStore.Images.Thumbnails.MICRO_KIND);
        if (fsDThumb == null) {
            return null;
        }
        Bitmap thumb = ThumbnailUtils.extractThumbnail(
                fsDThumb,
                (int) mContext.getResources().getDimension(
                        R.dimen.view_height_size_93),
                (int) mContext.getResources().getDimension(
                        R.dimen.view_height_size_150));
        return thumb;
    }

    /**
     * Sends a message again from scratch rather than continuing a transfer. It needs the message
     * login, drops the row from the listener's cache, and removes the stored message through
     * MessageHelper with status 10 for file types or 2 otherwise. It then uploads the file at the
     * display-text path through async_upload or sends the body text, both under the same rowId and
     * to the current chat number.
     */
    private void reSendMessage() {
        GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
        if (!gotaSystem.isMmsLoginReady()) {
            CommonUtils.showToast(mContext, R.string.message_service_unregist);
            return;
        }
        if (mCacheChanged != null) {
            mCacheChanged.removeCache(mMessageCache.rowId);
        }
        // file messages are uploaded again, text messages are sent again
        int status = 2;
        if (mMessageCache.bodyType == 4
                || mMessageCache.bodyType == 1
                || mMessageCache.bodyType == 5) {
            status = 10;
        }
        String rowId = String.valueOf(mMessageCache.rowId);
        MessageHelper.getInstance().removeMessage(status, rowId);
        if (DEBUG) {
            Log.d(TAG, "resend message id " + rowId + " type " + status);
        }
        CallNumberHelper.MessageNumber number = CallNumberHelper.getInstance()
                .getCurrentNumber();
        if (status == 10) {
            String filePath = mMessageCache.getDisplayText();
            String receiveName = CommonUtils.getLocalName();
            Log.d("--eChathttp", "--MessageLayout--reSendMessage--filePath:"
                    + filePath + "--id:" + rowId + "--receiveId:"
                    + number.getSendNumber() + "--sendId:"
                    + CommonUtils.getLocalNumber() + "--receiveName:"
                    + receiveName + "--chatType:" + number.chatType);
            HttpDownloadUtil.getInstance().async_upload(filePath,
                    mMessageCache.rowId, null, number.getSendNumber(),
                    CommonUtils.getLocalNumber(), receiveName,
                    number.chatType, false);
        } else {
            gotaSystem.sendText(new MessageInfo(CommonUtils.getLocalNumber(),
                    number.getSendNumber(), number.chatType,
                    mMessageCache.body, null, rowId));
        }
    }

    /**
     * Creates a player for the file at the display text, with this row as completion and error
     * listener, and prepares it synchronously. A failure is only reported by toast, does_not_exist
     * for body type 2 and record_file_exception otherwise; the exception is not passed on.
     */
    public void initAudio() {
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setDataSource(mMessageCache.getDisplayText());
            mMediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            if (mMessageCache.bodyType == 2) {
                CommonUtils.showToast(mContext, R.string.does_not_exist);
            } else {
                CommonUtils.showToast(mContext,
                        R.string.record_file_exception);
            }
        }
    }

    /**
     * Entry point for each bind of a row that may be reused for another message. Rows with status
     * 10 or 20 register with RegistController and any other status unregisters, so the
     * registration follows the current message. The send or receive group is then shown with a
     * fresh body view, and the name, icon, date and margins are set.
     */
    public void onBindData(CachedMessage cachedMessage, boolean showDate) {
        if (DEBUG) {
            Log.d(TAG, " bind data cache ID " + cachedMessage.rowId);
        }
        this.mMessageCache = cachedMessage;
        if (mMessageCache.status == 10
                || mMessageCache.status == 20) {
            RegistController.getInstance().addCallback(this);
        } else {
            RegistController.getInstance().removeCallback(this);
        }

        // The restart is posted, so it runs after showReceive or showSend below have rebuilt the
        // body and reassigned audio or record; the animation then starts on the new icon.
        // mIsPlaying is checked again because playback may stop before the post runs.
        if (animationDrawable != null && mIsPlaying) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (MessageLayout.this.mIsPlaying) {
                        if (DEBUG) {
                            Log.d(TAG, " restart");
                        }
                        if (mMessageCache.bodyType == 2
                                && audio != null) {
                            audio.setImageResource(R.drawable.message_voice);
                            animationDrawable = (AnimationDrawable) audio
                                    .getDrawable();
                        } else if (mMessageCache.bodyType == 18
                                && record != null) {
                            record.setImageResource(R.drawable.message_record);
                            animationDrawable = (AnimationDrawable) record
                                    .getDrawable();
                        }
                        if (animationDrawable != null) {
                            animationDrawable.start();
                        }
                    }
                }
            });
        }

        if (mMessageCache.messageType == 1) {
            showReceive();
        } else {
            showSend();
        }
        showUserInfo(showDate);
    }

    /**
     * Shared handler for both bodies, the failure icon and the four long-click dialog buttons;
     * each dialog action dismisses mDialog after running.
     */
    @Override
    public void onClick(View v) {
        if (DEBUG) {
            Log.d(TAG, " onView click " + v.getId());
        }
        switch (v.getId()) {
            case R.id.receive_body:
            case R.id.send_body:
                if (DEBUG) {
                    Log.d(TAG, " dispatchClickEvent ...");
                }
                dispatchClickEvent();
                break;
            case R.id.message_send_state:
                doReSendFailedMessage();
                break;
            case R.id.iv_message_body:
                startPickImage();
                break;
            case R.id.copy:
                changeCopyState();
                mDialog.dismiss();
                break;
            case R.id.forward:
                changeForward();
                mDialog.dismiss();
                break;
            case R.id.delete:
                startDeleteMessage();
                mDialog.dismiss();
                break;
            case R.id.save:
                startSaveas();
                mDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * At the end of the file the player is released and the icons reset; the state listener is not
     * told.
     */
    @Override
    public void onCompletion(MediaPlayer arg0) {
        if (DEBUG) {
            Log.d(TAG, "onCompletion");
        }
        stopPlayMedia();

    }

    /**
     * Playback is stopped on detach only when FragmentMessages.mIsDestroy is set, otherwise a
     * detached row keeps playing. The RegistController registration is always dropped.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (DEBUG) {
            Log.d(TAG, "onDetachedFromWindow");
        }
        if (FragmentMessages.mIsDestroy) {
            stopPlayMedia();
        }
        RegistController.getInstance().removeCallback(MessageLayout.this);
        super.onDetachedFromWindow();
    }

    /**
     * Reports the error to the listener with state 2 and returns false, which makes MediaPlayer
     * call onCompletion next, and that releases the player.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // show error information
        setError(2);

        return false;
    }

    /**
     * Looks up the child views once after inflation and routes clicks and long clicks of both
     * bodies, and clicks on the failure icon, to this row; the user name is kept to one line with
     * an ellipsis at its end.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mReceiveBody = (ViewGroup) findViewById(R.id.receive_body);
        mSendBody = (ViewGroup) findViewById(R.id.send_body);
        mSendState = (ImageView) findViewById(R.id.message_send_state);
        mSendGroup = (ViewGroup) findViewById(R.id.message_send);
        mReceiveGroup = (ViewGroup) findViewById(R.id.message_receive);
        mTerminalTypeReceive = (ImageView) findViewById(R.id.terminal_type_receive);
        mTerminalTypeSend = (ImageView) findViewById(R.id.terminal_type_send);
        mUserName = (TextView) findViewById(R.id.user_name);
        mUserName.setSingleLine(true);
        mUserName.setEllipsize(TextUtils.TruncateAt.END);
        mReceiveBody.setOnClickListener(this);
        mSendBody.setOnClickListener(this);
        mSendState.setOnClickListener(this);
        mReceiveBody.setOnLongClickListener(this);
        mSendBody.setOnLongClickListener(this);

        // When DeviceInfo reports an unsupported phone, each body switches to its _s background
        // while it has focus and back to the plain background when it loses focus, replacing
        // whatever createBodyView set.
        if (!DeviceInfo.getInstance().isSupportedPhone()) {
            mReceiveBody.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        mReceiveBody
                                .setBackgroundResource(R.drawable.message_received_s);
                    } else {
                        mReceiveBody
                                .setBackgroundResource(R.drawable.message_received);
                    }
                }
            });

            mSendBody.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        mSendBody.setBackgroundResource(R.drawable.message_send_s);
                    } else {
                        mSendBody.setBackgroundResource(R.drawable.message_send);
                    }
                }
            });
        }

    }

    /**
     * Callback from a LocationView; opens the map activity for the given location directly.
     */
    @Override
    public void onLocation(LocationMsg location) {
        startOpenLocation(location);
    }

    /**
     * Returns true, so the long press is consumed and no click follows it.
     */
    @Override
    public boolean onLongClick(View v) {
        if (DEBUG) {
            Log.d(TAG, " on long click ");
        }
        showLongClickFunction();
        return true;
    }

    /**
     * Body-view callback for a reload; only the failure icon is hidden, and the null check covers
     * calls before inflation.
     */
    @Override
    public void onReload() {
        if (mSendState != null) {
            mSendState.setVisibility(View.GONE);
        }
    }

    public void registCacheChanged(CacheChanged cacheChanged) {
        mCacheChanged = cacheChanged;
    }

    public void registPlayState(StateCallback playState) {
        mStateChangedListener = playState;
    }

    /**
     * Passes the player and playState to the listener's onError and then reports state 0 with no
     * row, the same state audioClick sends when stopping.
     */
    protected void setError(int playState) {
        if (mStateChangedListener != null) {
            mStateChangedListener.onError(mMediaPlayer, playState);

            mStateChangedListener.onStateChanged(
                    0, null);
        }

    }

    /**
     * Returns fileName with the first suffix from (1) to (999) for which fileName plus suffix plus
     * mEndSuffix names no existing file. For example, /sd/clip with .mp4, where /sd/clip(1).mp4
     * exists and /sd/clip(2).mp4 does not, gives /sd/clip(2). If all 999 exist, fileName comes
     * back unchanged.
     */
    private String serializePath(String fileName) {
        for (int i = 1; i < 1000; i++) {
            String indexFileName = "(" + i + ")";
            String checkNameNewBody = fileName + indexFileName + mEndSuffix;
            if (!new File(checkNameNewBody).exists()) {
                fileName += indexFileName;
                break;
            }
        }
        return fileName;
    }

    /**
     * Finds the date view on each call, shows or hides it by showDate, records that in isShow and
     * always sets its text.
     */
    private void showDateTime(boolean showDate) {
        mDate = (TextView) findViewById(R.id.date);
        isShow = false;
        if (showDate) {
            mDate.setVisibility(View.VISIBLE);
            isShow = true;
        } else {
            mDate.setVisibility(View.GONE);
            isShow = false;
        }
        mDate.setText(mMessageCache.getDateText());
    }

    /**
     * Shows the action dialog just above the pressed bubble. Text bodies (0) get copy, forward and
     * delete; every other body gets forward, delete and save.
     */
    private void showLongClickFunction() {
        int[] dialogLocation = new int[2];
        if (mMessageCache.messageType == 1) {
            mReceiveBody.getLocationInWindow(dialogLocation);
        } else {
            mSendBody.getLocationInWindow(dialogLocation);
        }
        if (DEBUG) {
            Log.d(TAG, "show long click funciton x " + dialogLocation[0]
                    + " y " + dialogLocation[1] + " width  dialog h"
                    + mDialogView.getHeight());
        }
        Button copy = (Button) mDialogView.findViewById(R.id.copy);
        Button forward = (Button) mDialogView.findViewById(R.id.forward);
        Button delete = (Button) mDialogView.findViewById(R.id.delete);
        Button save = (Button) mDialogView.findViewById(R.id.save);
        copy.setOnClickListener(this);
        forward.setOnClickListener(this);
        delete.setOnClickListener(this);
        save.setOnClickListener(this);
        if (mMessageCache.bodyType == 0) {
            copy.setVisibility(View.VISIBLE);
            forward.setVisibility(View.VISIBLE);
            delete.setVisibility(View.VISIBLE);
            save.setVisibility(View.GONE);
        } else {
            copy.setVisibility(View.GONE);
            forward.setVisibility(View.VISIBLE);
            delete.setVisibility(View.VISIBLE);
            save.setVisibility(View.VISIBLE);
        }

        // The first show builds the dialog, shows it and then sets mDialogView as its content;
        // later shows reuse it and only move it.
        if (mDialog == null) {
            mDialog = new AlertDialog.Builder(getContext()).create();
            mDialog.show();
            WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
            // Gravity 51 is Gravity.TOP | Gravity.LEFT (48 + 3), so x and y are offsets from the
            // top-left corner. For example, a bubble at y 600 with a 200-pixel dialog view puts
            // the dialog at y 350.
            params.gravity = 51;
            params.x = dialogLocation[0];
            params.y = dialogLocation[1] - mDialogView.getHeight() - 50;
            mDialog.getWindow().setAttributes(params);
            mDialog.getWindow().setContentView(mDialogView);

        } else {
            mDialog.show();

            WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
            params.gravity = 51;
            params.x = dialogLocation[0];
            params.y = dialogLocation[1] - mDialogView.getHeight() - 50;

            mDialog.getWindow().setAttributes(params);

        }

    }

    /**
     * Shows only the received group and rebuilds its body.
     */
    private void showReceive() {
        mSendGroup.setVisibility(View.GONE);
        mReceiveGroup.setVisibility(View.VISIBLE);
        addBodyView(false);
    }

    /**
     * Shows only the sent group and rebuilds its body.
     */
    private void showSend() {
        mSendGroup.setVisibility(View.VISIBLE);
        mReceiveGroup.setVisibility(View.GONE);
        addBodyView(true);
    }

    /**
     * Sets the sender label, terminal icon and side margins. For a received message the number is
     * taken from inside the parentheses of fromUser: name(1001) gives 1001, and name(1001 without
     * a closing parenthesis also gives 1001, since the end then defaults to the length. With no
     * opening parenthesis the stored number is kept.
     */
    private void showUserInfo(boolean showDate) {
        showDateTime(showDate);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        if (mMessageCache.messageType == 1) {
            String number = mMessageCache.number;
            if (DEBUG) {
                Log.d(TAG, "mMessageCache.mFromUser: "
                        + mMessageCache.fromUser
                        + " \n before number: " + number);
            }
            if (!TextUtils.isEmpty(mMessageCache.fromUser)){
                int index = mMessageCache.fromUser.indexOf("(");
                int indexL = mMessageCache.fromUser.indexOf(")");
                if (index != -1) {
                    if (indexL == -1) {
                        indexL = mMessageCache.fromUser
                                .length();
                    }
                    number = mMessageCache.fromUser.substring(
                            index + 1, indexL);
                   if (DEBUG) {
                    Log.d(TAG, "after number: " + number);
                    }
                }
            }
            if (DEBUG)
                Log.d(TAG, "--number:" + number);
            // A number that CommonUtils treats as private gets the dispatcher icon; any other gets
            // list_icon_4g.
            boolean isPrivateNumber = CommonUtils.isPrivateNumber(number);
            if (isPrivateNumber) {
                mTerminalTypeReceive
                        .setImageResource(R.drawable.person_type_dispatcher);
            } else {
                mTerminalTypeReceive.setImageResource(R.drawable.list_icon_4g);
            }
            String name = CommonUtils.getContactName(number, 2);
            if (DEBUG) {
                Log.d(TAG, "name: " + name);
            }
            // The label defaults to fromUser. A contact name that differs from the number becomes
            // name(number), or just the name when numberType is 2, and received rows of numberType
            // 2 then hide the label entirely.
            String lastName = mMessageCache.fromUser;
            if (!TextUtils.isEmpty(name) && !name.equals(number)) {
                if (mMessageCache.numberType != 2) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(name).append("(").append(number)
                            .append(")");
                    lastName = stringBuilder.toString();
                } else {
                    lastName = name;
                }
            }
            if (DEBUG)
                Log.d(TAG, "--mNumberType:" + mMessageCache.numberType
                        + "--lastName:" + lastName);
            if (mMessageCache.numberType == 2
                    && mMessageCache.messageType == 1) {
                mUserName.setVisibility(View.GONE);
            } else {
                mUserName.setVisibility(View.VISIBLE);
                mUserName.setText(lastName);
            }
            // On supported phones the bubble group is kept width pixels from the far side, plus 75
            // pixels from the top when the date is shown; received rows get a right margin, sent
            // rows a left one.
            if (DeviceInfo.getInstance().isSupportedPhone()) {
                if (isShow) {
                    params.setMargins(0, 75, width, 0);
                } else {
                    params.setMargins(0, 0, width, 0);
                }
                mReceiveGroup.setLayoutParams(params);
            }
        } else {
            mTerminalTypeSend.setImageResource(R.drawable.list_icon_4g);
            if (DeviceInfo.getInstance().isSupportedPhone()) {

                if (isShow) {
                    params.setMargins(width, 75, 0, 0);
                } else {
                    params.setMargins(width, 0, 0, 0);
                }

                mSendGroup.setLayoutParams(params);
            }
        }
    }

    /**
     * Forwards a play state to the listener when one is registered.
     */
    private void signalStateChanged(int state, MessageLayout messageView) {
        if (mStateChangedListener != null) {
            mStateChangedListener.onStateChanged(state, messageView);
        }
    }

    /**
     * Clears the messages for this row id through MessageHelper, then resolves the thread id from
     * number and numberType and passes it to deleteMessage.
     */
    private void startDeleteMessage() {
        CommonUtils.getLocalNumber();
        MessageHelper.getInstance().clearMessages(mMessageCache.rowId);

        int threadId = MessageHelper.getInstance().getThreadId(
                mMessageCache.number, mMessageCache.numberType);
        MessageHelper.getInstance().deleteMessage(threadId);
    }

    /**
     * Downloads the file from service by fileId into Define.SAVE_PATH under the name
     * CommonUtils.getFileName derives from myFileName. The message is marked failed through
     * MessageHelper before the download is queued. v is the view given to the download and may be
     * null.
     */
    private void startDownFile(String myFileName, View v) {
        MessageHelper.getInstance().markMessageFailed(mMessageCache.rowId);
        CallNumberHelper.MessageNumber number = CallNumberHelper.getInstance()
                .getCurrentNumber();
        String filePath = CommonUtils.getFileName(myFileName);
        if (DEBUG)
            Log.d("--eChathttp", "--MessageLayout--startDownFile--number:"
                    + number + "--fileName:" + filePath + "--url:"
                    + mMessageCache.service + "--fileId:" + mMessageCache.fileId
                    + "--msgId:" + mMessageCache.rowId);
        HttpDownloadUtil.getInstance().download(mMessageCache.rowId,
                mMessageCache.service, mMessageCache.fileId,
                filePath, Define.SAVE_PATH, v, false, mMessageCache.number);
    }

    /**
     * Opens an existing file with a viewer chosen by its MIME type; a missing file only gives a
     * toast. A failure to start an activity, such as when none handles the type, is caught and
     * reported with a toast.
     */
    private void startOpenFile() {
        String body = mMessageCache.getDisplayText();
        File mFile = new File(body);
        if (!mFile.exists()) {
            CommonUtils.showToast(mContext, R.string.does_not_exist);
            return;
        }
        if (DEBUG) {
            Log.d(TAG, "  file path  " + mFile.getPath());
        }
        String filetype = getMIMEType(mFile);
        // The content URI is built on every version but only used from Android 7.0.
        Uri contentUri = FileProvider.getUriForFile(mContext, "com.minotia.provider", mFile);
        Intent i = new Intent(Intent.ACTION_VIEW);
        // From Android 7.0 a content URI from the "com.minotia.provider" FileProvider is used and
        // read/write grants are added. Older versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (DEBUG) {
                Log.d(TAG, ">=Android 7.0, contentUri: " + contentUri);
            }
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            Uri uri = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ? Uri.fromFile(mFile)
                    : contentUri; // 文件制定路径

            i.setDataAndType(uri, filetype);
            mContext.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            if (DEBUG) {
                Log.d(TAG,
                        "cannot open the file without application,reset MIMEType");
            }
            CommonUtils.showToast(mContext, R.string.no_match_application);
        }

    }

    /**
     * Opens ShowLocationActivity with the location as the location extra.
     */
    private void startOpenLocation(LocationMsg locationMsg) {
        Intent intent = new Intent(mContext, ShowLocationActivity.class);
        intent.putExtra("location", locationMsg);
        mContext.startActivity(intent);
    }

    private void startPickImage() {
        if (DEBUG)
            Log.d(TAG, " body " + mMessageCache.body);

        File file = new File(mMessageCache.getPhotoPath());
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            uri = FileProvider.getUriForFile(mContext, "com.minotia.provider", file);
        }
        intent.setDataAndType(uri, "image/*");
        mContext.startActivity(intent);

    }

    private void startPickVideo() {
        if (DEBUG)
            Log.d(TAG, " body " + mMessageCache.body);
        if (mStateChangedListener instanceof FragmentMessages) {
            ((FragmentMessages) mStateChangedListener).stopPlayAudio();
        }
        MusicController.getInstance().stopMusic();
        File file = new File(mMessageCache.body);
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mContext,
                    "com.minotia.provider", file);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setDataAndType(uri, "video/*");
        mContext.startActivity(intent);
    }

    /**
     * Saves the file at the message's display text into the MINOTIA directory of external storage.
     */
    private void startSaveas() {
        // The copy keeps the file name under external storage "/MINOTIA". A file of the same name
        // there is overwritten.
        copyFile(mMessageCache.getDisplayText(), Environment
                .getExternalStorageDirectory() + "/MINOTIA");
    }

    /**
     * Body-view callbacks route to the same open methods that a body tap uses.
     */
    @Override
    public void IStartPickFile() {
        Log.d("--eChathttp", "--MessageLayout--IStartPickFile");
        startOpenFile();
    }

    @Override
    public void IStartPickImage() {
        Log.d("--eChathttp", "--MessageLayout--IStartPickImage");
        startPickImage();
    }

    @Override
    public void IStartPickVideo() {
        Log.d("--eChathttp", "--MessageLayout--IstartPickVideo");
        startPickVideo();
    }

    /**
     * Copies filePath into savePath under the same file name in 1 KB chunks and toasts the target
     * directory; nothing happens when the source is missing. mkdir creates only the last directory
     * level. An IOException is shown as a toast with its message.
     */
    public void copyFile(String filePath, String savePath) {
        File file = new File(filePath);
        if (file.exists()) {
            File save = new File(savePath);
            if (!save.exists()) {
                save.mkdir();
            }
            String savefileName = savePath + "/" + file.getName();
            FileInputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                Log.d(TAG, " file path " + filePath + "/n savePath "
                        + savePath + " save " + save.getPath() + "--savefileName:"+savefileName);
                inputStream = new FileInputStream(file);// 输入
                outputStream = new FileOutputStream(savefileName);// 输出是我们需要拷贝到的地址
                int length = -1;
                byte[] buffer = new byte[1024];
                // read returns -1 at the end; only the bytes actually read are written, so the
                // last partial chunk is not padded.
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                String string = mContext.getResources().getString(
                        R.string.save_file_as);
                String showStr = string + save.getPath();
                Toast.makeText(mContext, showStr, Toast.LENGTH_SHORT)
                        .show();
                // The streams are closed here on success; the finally block closes them again when
                // an exception skipped these lines, and closing an already closed stream has no
                // effect.
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(mContext, String.valueOf(e.getLocalizedMessage()),
                        Toast.LENGTH_SHORT).show();
            } finally {
                closeQuietly(inputStream);
                closeQuietly(outputStream);
            }
        }

    }

    /**
     * Closes a stream when it is non-null and only logs a failure, so cleanup never throws.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Implemented by whoever keeps cached rows; removeCache receives the row id of a message being
     * sent again.
     */
    public interface CacheChanged {
        void removeCache(int id);
    }

    /**
     * Body-view request to download the file under its display-text name, with the view for
     * progress.
     */
    @Override
    public void startDownFile(View v) {
        Log.d("--eChathttp", "--MessageLayout--start download file");
        startDownFile(mMessageCache.getDisplayText(), v);
    }

    /**
     * Downloads the video by fileId under the last path segment of body; for example /a/b/clip.mp4
     * gives clip.mp4, and a body with no slash is used whole since lastIndexOf returns -1. Unlike
     * startDownFile it neither marks the message failed nor asks for a name.
     */
    @Override
    public void startDownVideo(View v) {
        Log.d(TAG, " start down video  " + mMessageCache.body);
        Log.d("--eChathttp", "--MessageLayout--start download video");
        Log.d(TAG, " start down video  if(!checkFileExsist(mMessageCache.mBody)");
        CallNumberHelper.MessageNumber number = CallNumberHelper.getInstance()
                .getCurrentNumber();
        String fileName = mMessageCache.body.substring(mMessageCache.body
                .lastIndexOf("/") + 1);
        Log.d("--eChathttp",
                "--MessageLayout--startDownFile--number:" + number
                        + "--fileName:" + fileName + "--url:"
                        + mMessageCache.service + "--fileId:"
                        + mMessageCache.fileId + "--msgId:"
                        + mMessageCache.rowId);
        HttpDownloadUtil.getInstance().download(mMessageCache.rowId,
                mMessageCache.service, mMessageCache.fileId,
                fileName, Define.SAVE_PATH, v, false, mMessageCache.number);

    }

    /**
     * Acts only while playing, so of repeated calls from completion, focus loss, detach and
     * audioClick only the first does anything. It clears the flag, gives up focus, stops, restores
     * the still icons for the message side, then resets, releases and drops the player so the next
     * play begins in initAudio.
     */
    public void stopPlayMedia() {
        if (DEBUG) {
            Log.d(TAG, " stopPlayMedia() " + mIsPlaying);
        }
        if (mIsPlaying) {
            mIsPlaying = false;
            MusicController.getInstance().abandonAudioFocus(mAudioFocusListener, 1);
            mMediaPlayer.stop();
            if (mMessageCache.messageType == 1) {
                if (audio != null) {
                    audio.setImageResource(R.drawable.message_viice_other);
                }
                if (record != null) {
                    record.setImageResource(R.drawable.icon_message_voice_r);
                }
            } else {
                if (audio != null) {
                    audio.setImageResource(R.drawable.message_viice_me);
                }
                if (record != null) {
                    record.setImageResource(R.drawable.message_voice_me);
                }
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void unRegistCacheChanged() {
        mCacheChanged = null;
    }

    /**
     * Any loss of focus, permanent, transient or transient with ducking allowed, stops playback;
     * gains are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d("MessageLayout", "focusChange=" + focusChange);
            if(focusChange == AudioManager.AUDIOFOCUS_LOSS
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
                stopPlayMedia();
        }
    };

    /**
     * Bound to the Looper of the thread that creates the layout; onBindData posts the animation
     * restart to it.
     */
    private Handler handler = new Handler();

    @Override
    public void updateDownedSize(int downedSize, int totalSize) {
    }

    /**
     * Rounds to two decimals, e.g. 0.4567 gives 45.67, rounded to 46, then 0.46. It switches the
     * ring's progress display on for this row and redraws only when updateNewProgress reports a
     * change.
     */
    @Override
    public void updateProgress(float progess) {
        float progress = Math.round(progess * 100.0F) / 100.0F;
        if (mCircleView != null) {
            mCircleView.setShowProgress(true, mMessageCache.rowId,false);
            if (mCircleView.updateNewProgress(progress)) {
                if (DEBUG)
                    Log.d(TAG, " update progress invalidate... " + progress
                            + " mgsID " + mMessageCache.rowId);
                mCircleView.invalidate();
            }

        }
    }


    public MessageLayout(Context context) {
        this(context, null);
    }

    public MessageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public MessageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Every constructor ends here; the long-click dialog content is inflated once and the
     * list_icon_4g width is measured for the side margins.
     */
    public MessageLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mDialogView = mInflater.inflate(R.layout.message_long_fuction, null);
        width = getBitmapWidth();
    }

    /**
     * The first decode only fills opts with the bounds and returns null; the second decodes the
     * full bitmap with sample size 1 and returns its width in pixels, after the density scaling
     * decodeResource applies.
     */
    private int getBitmapWidth() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.list_icon_4g, opts);
        opts.inSampleSize = 1;
        opts.inJustDecodeBounds = false;
        bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.list_icon_4g, opts);
        return bmp.getWidth();
    }

}
