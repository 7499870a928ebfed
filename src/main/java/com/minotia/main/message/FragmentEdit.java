/*
 * Lets the user compose and send a text, or attach and send media, to the number held by
 * CallNumberHelper's current entry. Each add button starts a picker or recorder activity.
 * onActivityResult stores the returned path and a content code in fields and raises a flag, and
 * onResume then runs the same sendMessage path the send button uses. sendMessage checks the number
 * and the GotaSystem login, then picks a send method by the content code. Media senders insert a
 * row through MessageHelper and upload by HTTP with the row id; text goes out through GotaSystem
 * instead. Layout height changes and taps hide or show the keyboard, the add panel and the
 * fragment itself.
 */
package com.minotia.main.message;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.CommonUtils;
import com.minotia.main.call.CallBottomView;
import com.minotia.main.call.CallNumberHelper;
import com.minotia.main.message.http.HttpDownloadUtil;
import com.minotia.map.SendLocationActivity;
import com.minotia.video.CustomRecordActivity;
import com.minotia.provider.message.MessageHelper;
import com.cyvolio.minotia.system.GotaSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.valvotor.MessageInfo;

/**
 * Message compose bar: a text box with an SMS-style length limit and an add panel for picture,
 * camera, file, video and location. Media picked on another screen is sent automatically when this fragment
 * resumes.
 */
public class FragmentEdit extends Fragment implements OnClickListener {

    public static final boolean DEBUG = true;

    public static final String TAG = "FragmentEdit";

    private TextView mSend;

    private ImageButton mCallController;

    private GotaSystem  mGotaSystem;

    private ImageButton mAddMore;

    private EditText    mEditMessage;

    private ViewGroup   mAddContent;

    private ImageButton mRequestPicture;

    private ImageButton mRequestCamera;

    private ImageButton mRequestFile;

    private ImageButton mRequestVideo;

    private ImageButton mRequestLocation;

    /**
     * Content code that picks the send method in sendMessage. onActivityResult sets it and
     * sendMessage puts it back to 0 after any attempt made while logged in, so a plain send tap
     * sends text.
     */
    private int         mMessageType       = 0;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. REQUEST_PICTURE is
     * also reused as the Handler message code that hides the add panel.
     */
    public static final int REQUEST_PICTURE  = 17;

    public static final int REQUEST_CAMERA   = 18;

    public static final int REQUEST_FILE     = 19;

    public static final int REQUEST_VIDEO    = 20;

    public static final int REQUEST_LOCATION = 21;

    /**
     * Appended to the external storage directory in startAddCamera to build the capture path.
     */
    public static final String RELATIVE_IMAGE_PATH = "/eChat/Image/";

    public static final String RELATIVE_AUDIO_PATH = "/eChat/Audio/";

    public static final String RELATIVE_VIDEO_PATH = "/eChat/Video/";

    /**
     * Appended to the external storage directory in getPickedFilePath as the folder for copies of
     * content URIs.
     */
    public static final String RELATIVE_FILE_PATH = "/eChat/File/";

    /**
     * Picks the picture source in sendPictureMessage: true sends the single camera file at
     * mImagePath, false sends every entry of mPictureResults.
     */
    private boolean             mPictureFromCamera;

    /**
     * Set by startAddCamera before the camera starts, because the capture is written there through
     * EXTRA_OUTPUT and the result Intent is not read for it.
     */
    private String              mImagePath;

    /**
     * Raised by onActivityResult and cleared by onResume after it sends, so each accepted result
     * is sent once.
     */
    private boolean mIsOnActivityResult;

    private String              mFilePath;

    private String              mVideoPath;

    private LocationMsg         mLocation;

    /**
     * Gallery selection read from the "images_path" extra. Each entry becomes its own message row
     * and upload.
     */
    private ArrayList<ImageInfo> mPictureResults;

    /**
     * Caps the text by the SMS encoding of what has been typed so far, and enables or disables the
     * send button on every change.
     */
    private final TextWatcher   mMessageWatcher    = new TextWatcher() {

                                                       @Override
                                                       public void afterTextChanged(
                                                               Editable s) {
                                                           String text = s.toString();
                                                           // calculateLength returns message count, code units
                                                           // used, code units remaining and code unit size;
                                                           // only the code unit size at index 3 is read here.
                                                           int result[] = SmsMessage
                                                                   .calculateLength(
                                                                           text,
                                                                           false);
                                                           // Limit the length by the SMS encoding: 1 = 7-bit, 3 = 16-bit.
                                                           int max = 1024;
                                                           // The LengthFilter is replaced on every change, so
                                                           // switching from 7-bit to 16-bit text lowers the cap
                                                           // from 1024 to 512 at once.
                                                           if (result[3] == 1) {
                                                               mEditMessage.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                                                                       1024) });
                                                           } else if (result[3] == 3) {
                                                               mEditMessage.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                                                                       512) });
                                                               max = 512;
                                                           } else {
                                                               // Any other code unit size leaves max at 0. The
                                                               // filter is not changed, but the check below then
                                                               // deletes all of the text.
                                                               max = 0;
                                                           }

                                                           // Pasting 600 characters that need 16-bit encoding
                                                           // gives max 512, so characters 512 to 599 are
                                                           // deleted and the over-length toast is shown; the
                                                           // deletion fires this watcher again with the shorter
                                                           // text.
                                                           if (s.length() > max) {
                                                               s.delete(max,
                                                                       s.length());
                                                               CommonUtils
                                                                       .showToast(
                                                                               getActivity(),
                                                                               R.string.sms_over_length);
                                                           }
                                                           // Uses the text as read before any deletion above.
                                                           // The watcher pass started by the deletion updates
                                                           // the button again.
                                                           updateSendButtonState(text);
                                                       }

                                                       @Override
                                                       public void beforeTextChanged(
                                                               CharSequence s,
                                                               int start,
                                                               int count,
                                                               int after) {
                                                       }

                                                       @Override
                                                       public void onTextChanged(
                                                               CharSequence s,
                                                               int start,
                                                               int before,
                                                               int count) {
                                                           // Reports each keystroke as user interaction to the
                                                           // host activity.
                                                           getActivity()
                                                                   .onUserInteraction();
                                                           Log.d(TAG,
                                                                   " charSequence s "
                                                                           + s);
                                                       }
                                                   };

    /**
     * Hides the add panel when doFragmentSizeChanged posts REQUEST_PICTURE, with a 300 ms delay.
     */
    private Handler             mHandler           = new Handler() {
                                                       @Override
                                                       public void handleMessage(
                                                               Message msg) {
                                                           switch (msg.what) {
                                                           case REQUEST_PICTURE:
                                                               mAddContent
                                                                       .setVisibility(View.GONE);
                                                               break;
                                                           }
                                                       }
                                                   };

    /**
     * True at the first character that isValidCharacter rejects. A '+' passes only at index 0, so
     * "+12" is valid and "1+2" is not. An empty string has no characters and is valid.
     */
    private boolean hasInvalidCharacter(String address) {
        boolean hasInvalid = false;
        final char[] chars = address.toCharArray();
        int count = chars.length;

        for (int i = 0; i < count; i++) {
            // A leading '+' is allowed.
            if (!(i == 0 && chars[i] == '+')) {
                if (!isValidCharacter(chars[i])) {
                    hasInvalid = true;
                    break;
                }
            }
        }

        return hasInvalid;
    }

    /**
     * The soft keyboard is hidden only while an input method is active and the window has a
     * focused view, because the window token comes from that view.
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            if (getActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private boolean isOnActivityResult() {
        return mIsOnActivityResult;
    }

    /**
     * Null or empty counts as invalid; otherwise each part split on ',' or ';' is checked by
     * hasInvalidRecipient.
     */
    private boolean isRecipientInValid(String recipient) {
        if (!TextUtils.isEmpty(recipient)) {
            return hasInvalidRecipient(recipient);
        }
        return true;
    }

    private boolean isValidAddress(String numberOrEmail) {
        return !(hasInvalidCharacter(numberOrEmail));
    }

    /**
     * Accepts ASCII digits and letters, '-', '(', ')', space and '#'. Any other character, such as
     * '@' or '.', makes the address invalid.
     */
    private boolean isValidCharacter(char c) {

        return ((c >= '0') && (c <= '9') || (c == '-') || (c == '(')
                || (c == ')') || (c == ' ') || (c == '#')
                || ((c >= 'A' && c <= 'Z')) || ((c >= 'a' && c <= 'z'))) ? true
                : false;
    }

    private void sendAudioMessage(CallNumberHelper.MessageNumber messageNumber) {
    }

    /**
     * Does nothing when mFilePath is null, which is the case when getPickedFilePath could not copy
     * the picked content.
     */
    private void sendFileMessage(CallNumberHelper.MessageNumber messageNumber) {
        if (mFilePath != null) {
        	HashMap map = MessageHelper.getInstance().insertMessage(messageNumber.number, mFilePath,
        			4, 4,messageNumber.getSendNumber(), 
        			messageNumber.chatType, CommonUtils.getLocalNumber(),messageNumber.messageType);
        	// insertMessage returns a map, and the value of its first entry is taken as the new
        	// row id. An empty map leaves -1, which is still passed to the upload.
        	int msgId = -1;
        	if(!map.isEmpty()){
				msgId = (Integer) ((Map.Entry) map.entrySet().iterator().next()).getValue();
			}

        HttpDownloadUtil.getInstance().async_upload(mFilePath, msgId, null, messageNumber.getSendNumber(), CommonUtils.getLocalNumber(), CommonUtils.getLocalName(), messageNumber.chatType,
                false);
        Log.d("--eChathttp", "--FragmentEdit--sendFileMessage by http--path:" + mFilePath + "--number:" +messageNumber.number+ "--userNumber:" +CommonUtils.getLocalNumber()+
        		"--msgId:"+msgId+"--userName:"+CommonUtils.getLocalName()+"--chatType:"+messageNumber.chatType);
        }
    }

    /**
     * The recipient is checked in order: empty number, then GotaSystem login, then characters.
     * Only after these checks pass does the content code choose a sender.
     */
    private void sendMessage() {
        CallNumberHelper.MessageNumber messageNumber = CallNumberHelper
                .getInstance().getCurrentNumber();

        Log.d(TAG, " send Message " + messageNumber + " currentMessageType "
                + mMessageType);
        // When the number is empty or login is not ready, mMessageType is not reset. A picked
        // attachment stays pending, and the next send tap sends it again.
        if (TextUtils.isEmpty(messageNumber.number)) {
            CommonUtils.showToast(getActivity(), R.string.person_num_is_empty);
        } else {
            Log.d(TAG, " send message ..." + mGotaSystem.isMmsLoginReady());
            if (!mGotaSystem.isMmsLoginReady()) {
                CommonUtils.showToast(getActivity(),
                        R.string.message_service_unregist);
            } else {
                // The name is negated, so this branch runs when every part of the number passes
                // the character check.
                if (!isRecipientInValid(messageNumber.number)) {
                    // These codes match the content type passed to insertMessage: 0 text, 1
                    // picture, 2 audio, 4 file, 5 video, 11 location.
                    switch (mMessageType) {
                    case 0:
                        sendTextMessage(messageNumber);
                        break;
                    case 2:
                        sendAudioMessage(messageNumber);
                        break;
                    case 4:
                        sendFileMessage(messageNumber);
                        break;
                    case 1:
                        sendPictureMessage(messageNumber);
                        break;
                    case 5:
                        sendVideoMessage(messageNumber);
                        break;
                    case 11:
                        sendLocationMessage(messageNumber);
                        break;
                    default:
                        break;

                    }
                } else {
                    CommonUtils.showToast(getActivity(),
                            R.string.person_num_is_invaild);
                }
                // Reached whether the send ran or the number was rejected, so a rejected
                // attachment is dropped from the next tap.
                mMessageType = 0;
            }
        }

    }

    private void sendPictureMessage(
            CallNumberHelper.MessageNumber messageNumber) {
        // A camera capture is inserted and uploaded as one picture, using the path chosen before
        // the camera started.
        if (mPictureFromCamera) {
        	
        	HashMap map = MessageHelper.getInstance().insertMessage(messageNumber.number, mImagePath,
        			1, 4,messageNumber.getSendNumber(),
        			messageNumber.chatType, CommonUtils.getLocalNumber(),messageNumber.messageType);
        	
        	int msgId = -1;
        	if(!map.isEmpty()){
				msgId = (Integer) ((Map.Entry) map.entrySet().iterator().next()).getValue();
			}

            HttpDownloadUtil.getInstance().async_upload(mImagePath, msgId, null, messageNumber.getSendNumber(), CommonUtils.getLocalNumber(), CommonUtils.getLocalName(), messageNumber.chatType,
                    false);
            Log.d("--eChathttp", "--FragmentEdit--sendPictureMessage by http--path:" + mImagePath + "--number:" +messageNumber.number+ "--userNumber:" +CommonUtils.getLocalNumber()+
            		"--msgId:"+msgId+"--userName:"+CommonUtils.getLocalName()+"--chatType:"+messageNumber.chatType);
        
        } else {
            // Each selected image gets its own row, its own id taken from the returned map, and
            // its own upload, in list order.
            if (mPictureResults.size() > 0) {
                for (int i = 0; i < mPictureResults.size(); i++) {
                    ImageInfo info = mPictureResults.get(i);
                    
                    HashMap map = MessageHelper.getInstance().insertMessage(messageNumber.number, info.getPath(),
    						1, 4,messageNumber.getSendNumber(),messageNumber.chatType,CommonUtils.getLocalNumber(),messageNumber.messageType);
                    int msgId = -1;
                	if(!map.isEmpty()){
        				msgId = (Integer) ((Map.Entry) map.entrySet().iterator().next()).getValue();
        			}
                    HttpDownloadUtil.getInstance().async_upload(info.getPath(), msgId, null, messageNumber.getSendNumber(), CommonUtils.getLocalNumber(), CommonUtils.getLocalName(), messageNumber.chatType,
                            false);
                    Log.d("--eChathttp", "--FragmentEdit--sendAudioMessage by http--path:" + info.getPath() + "--number:" +messageNumber.number+ "--userNumber:" +CommonUtils.getLocalNumber()+
                    		"--msgId:"+msgId+"--userName:"+CommonUtils.getLocalName()+"--chatType:"+messageNumber.chatType);
                }
            }
        }

    }

    /**
     * Text is the only content sent through GotaSystem instead of an HTTP upload. Whitespace-only
     * input is trimmed to empty and nothing is sent.
     */
    private void sendTextMessage(CallNumberHelper.MessageNumber messageNumber) {
    	
        String text = mEditMessage.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            Log.d(TAG, "send Text Message userName:" + messageNumber);
            // Unlike the media senders, the text row is inserted with an empty string where they
            // pass the send number.
            HashMap map = MessageHelper.getInstance().insertMessage(messageNumber.number, text,
                    0, 4,"",messageNumber.chatType,CommonUtils.getLocalNumber(),messageNumber.messageType);
            
        	int msgId = -1;
        	if(!map.isEmpty()){
				msgId = ((Integer) ((Map.Entry) map.entrySet().iterator().next()).getValue()).intValue();
			}
            // The row id goes out with the text as a string. An empty insert result sends "-1".
            MessageInfo bean = new MessageInfo(CommonUtils.getLocalName(),
                    messageNumber.getSendNumber(), messageNumber.chatType, text, null,
                    String.valueOf(msgId));
            mGotaSystem.sendText(bean);
            // Clearing the box runs the watcher with empty text, which disables the send button
            // again.
            mEditMessage.setText("");
        }
    }

    private void sendVideoMessage(
            CallNumberHelper.MessageNumber messageNumber) {
        Log.d(TAG, "sendVideo PATH " + mVideoPath);
        // A result without the "videoPath" extra leaves mVideoPath null, and then nothing is
        // inserted or uploaded.
        if (mVideoPath != null) {
        	
        	HashMap map = MessageHelper.getInstance().insertMessage(messageNumber.number, mVideoPath,
        			5, 4,messageNumber.getSendNumber(),
        			messageNumber.chatType, CommonUtils.getLocalNumber(),messageNumber.messageType);
        	int msgId = -1;
        	if(!map.isEmpty()){
				msgId = (Integer) ((Map.Entry) map.entrySet().iterator().next()).getValue();
			}

        HttpDownloadUtil.getInstance().async_upload(mVideoPath, msgId, null, messageNumber.getSendNumber(), CommonUtils.getLocalNumber(), CommonUtils.getLocalName(), messageNumber.chatType,
                false);
        Log.d("--eChathttp", "--FragmentEdit--sendVideoMessage by http--path:" + mVideoPath + "--number:" +messageNumber.number+ "--userNumber:" +CommonUtils.getLocalNumber()+
        		"--msgId:"+msgId+"--userName:"+CommonUtils.getLocalName()+"--chatType:"+messageNumber.chatType);
        }
    }

    /**
     * The location row's body is the location JSON, whose imgPath is the map snapshot; the
     * snapshot is the uploaded file and the JSON goes with it, as a forwarded location does.
     */
    private void sendLocationMessage(CallNumberHelper.MessageNumber messageNumber) {
        String body = new BodyMessage(mLocation).toString();
        HashMap map = MessageHelper.getInstance().insertMessage(messageNumber.number, body,
                11, 4, messageNumber.getSendNumber(),
                messageNumber.chatType, CommonUtils.getLocalNumber(), messageNumber.messageType);
        // Same first-entry id rule as the other senders, written as a single expression.
        int msgId = map.isEmpty() ? -1 : (Integer) ((Map.Entry) map.entrySet().iterator().next()).getValue();
        HttpDownloadUtil.getInstance().async_upload(mLocation.imgPath, msgId, null, messageNumber.getSendNumber(),
                CommonUtils.getLocalNumber(), CommonUtils.getLocalName(), messageNumber.chatType, body, false);
    }

    void startAddCamera() {
        // HH is the 24-hour clock, and names are unique only to the second. Two captures in the
        // same second share a path.
        String date = DateFormat.format("yyyy-MM-dd.HH.mm.ss",
                System.currentTimeMillis()).toString();
        String name = date + ".jpg";
        String dir = Environment.getExternalStorageDirectory().toString()
                + RELATIVE_IMAGE_PATH;
        // Stored before the camera starts, because the fragment reads it back in
        // sendPictureMessage after onResume.
        mImagePath = dir + name;
        File file = new File(mImagePath);
        // Creates the folder chain for the capture. Errors from mkdirs are not checked.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The camera writes straight to the file URI. onActivityResult only records that a camera
        // picture is pending.
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    void startAddFile() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        // CATEGORY_OPENABLE limits the picker to items that can be opened as a stream, which
        // getPickedFilePath needs to copy a content URI.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_FILE);
    }

    /**
     * A file URI gives its own path. A content URI, as the system picker returns, names no file,
     * so its content is copied to RELATIVE_FILE_PATH under its display name (the last path segment
     * when the provider gives none), and the copy's path is returned. Null when it cannot be read.
     */
    private String getPickedFilePath(Uri uri) {
        if (!"content".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = uri.getLastPathSegment();
        Cursor cursor = getActivity().getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        if (cursor != null) {
            // With no row, or an empty display name, the last path segment is kept as the file
            // name.
            if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        // Only the name's last segment is used, so the copy stays in the folder.
        File file = new File(Environment.getExternalStorageDirectory()
                + RELATIVE_FILE_PATH, new File(name).getName());
        // Creates the copy folder on first use. A file of the same name already there is
        // overwritten, because FileOutputStream truncates it.
        file.getParentFile().mkdirs();
        // try-with-resources closes both streams even when a read or write throws, and the
        // IOException then makes the method return null.
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri);
                OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    void startAddPicture() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ActivityImages.class);
        // The custom action tells ActivityImages which mode to use. Its result list is read under
        // "images_path" for REQUEST_PICTURE.
        intent.setAction("action.zxts.image.single");
        startActivityForResult(intent, REQUEST_PICTURE);
    }

    void startAddLocation() {
        // SendLocationActivity answers with a LocationMsg under "location" and the map snapshot
        // path under "snapshot", read in onActivityResult.
        startActivityForResult(new Intent(getActivity(), SendLocationActivity.class), REQUEST_LOCATION);
    }

    void startAddVideo() {
        // The app's own recorder keeps its clip under Define.SAVE_PATH/video/ and returns its
        // path as "videoPath", read in onActivityResult.
        Intent intent = new Intent(
                getActivity(), CustomRecordActivity.class);
        startActivityForResult(intent, REQUEST_VIDEO);
    }

    private void toggleAddContentView() {
        // Hides the keyboard before the panel is shown, so the two do not take screen space at the
        // same time.
        if (mAddContent.getVisibility() != View.VISIBLE) {
            hideSoftInput();
            mAddContent.setVisibility(View.VISIBLE);
        } else {
            mAddContent.setVisibility(View.GONE);
        }

    }

    /**
     * A shrink of 800 or more while the add panel is visible, for example heightDiff -900, hides
     * the panel 300 ms later through mHandler. A change of 500 to 799 either way, for example 600,
     * hides the keyboard. A change below 500, or a growth of 800 or more, does nothing.
     */
    public void doFragmentSizeChanged(int widthDiff, int heightDiff) {
        Log.d(TAG, "do fragmentSize Changed widthDiff " + widthDiff
                + " heightDiff --- " + heightDiff);
        if (Math.abs(heightDiff) >= 800) {
            if (heightDiff < 0 && mAddContent.getVisibility() == View.VISIBLE) {
                mHandler
                        .sendEmptyMessageDelayed(REQUEST_PICTURE,
                                300L);
            }
        } else if (Math.abs(heightDiff) >= 500) {
            hideSoftInput();
        }
    }

    /**
     * "123,456;+789" splits into three parts, each checked alone, so '+' is allowed at the start
     * of each part. Split drops trailing empty parts, and an empty middle part passes.
     */
    public boolean hasInvalidRecipient(String number) {
        boolean hasInvalid = false;
        String[] numbers = number.split("[,;]");
        for (String num : numbers) {
            if (!isValidAddress(num)) {
                hasInvalid = true;
                break;
            }
        }
        return hasInvalid;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onStartActiviyResult " + requestCode);
        // Cancelled or failed results change nothing, so the pending content code and paths keep
        // their old values.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case REQUEST_PICTURE: {
                // This only records the selection. The send happens in onResume, which runs after
                // onActivityResult when this screen returns.
                mPictureResults = (ArrayList<ImageInfo>) data
                        .getSerializableExtra("images_path");
                mMessageType = 1;
                mPictureFromCamera = false;
                mIsOnActivityResult = true;
                break;
            }

            // The image is already at mImagePath, so the result Intent is not read here.
            case REQUEST_CAMERA: {
                mMessageType = 1;
                mPictureFromCamera = true;
                mIsOnActivityResult = true;
                break;
            }

            case REQUEST_VIDEO: {
                // Only a missing extra leaves the path null, and sendVideoMessage skips that case.
                mVideoPath = data.getStringExtra("videoPath");
                mMessageType = 5;
                mIsOnActivityResult = true;
                break;
            }

            case REQUEST_LOCATION: {
                // The snapshot path replaces imgPath in the parcel, and sendLocationMessage
                // uploads that file.
                mLocation = data.getParcelableExtra("location");
                mLocation.imgPath = data.getStringExtra("snapshot");
                mMessageType = 11;
                mIsOnActivityResult = true;
                break;
            }

            case REQUEST_FILE: {
                // A path of null is kept and the flag is still raised; sendFileMessage then sends
                // nothing.
                mFilePath = getPickedFilePath(data.getData());
                Log.d(TAG, "file path " + mFilePath);
                mMessageType = 4;
                mIsOnActivityResult = true;
                break;
            }
            }
        }
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick " + v.getId());
        switch (v.getId()) {
        case R.id.call_controller: {
            ((CallBottomView) MinotiaApp.mCallBottomView).toggleMessages();
            // After the call bottom view toggles its messages, this fragment is hidden or shown
            // too.
            toogleFragmentEdit();
        }
            break;
        case R.id.send_message: {
            sendMessage();
        }
            break;
        case R.id.add_more: {
            toggleAddContentView();
        }
            break;
        case R.id.add_picture: {
            startAddPicture();
        }
            break;
        case R.id.add_camera: {
            startAddCamera();
        }
            break;
        case R.id.add_file: {
            startAddFile();
        }
            break;
        case R.id.add_video: {
            startAddVideo();
        }
            break;
        case R.id.add_location: {
            startAddLocation();
        }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // GotaSystem is kept for the fragment's life, because sendMessage checks its login and
        // sendTextMessage sends text through it.
        mGotaSystem = MinotiaApp.getGotaSystem();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_eidt, container, false);
        mSend = (TextView) v.findViewById(R.id.send_message);
        mCallController = (ImageButton) v.findViewById(R.id.call_controller);
        mAddMore = (ImageButton) v.findViewById(R.id.add_more);
        mEditMessage = (EditText) v.findViewById(R.id.message_eidt);
        mAddContent = (ViewGroup) v.findViewById(R.id.add_content_view);
        mRequestPicture = (ImageButton) v.findViewById(R.id.add_picture);
        mRequestCamera = (ImageButton) v.findViewById(R.id.add_camera);
        mRequestFile = (ImageButton) v.findViewById(R.id.add_file);
        mRequestVideo = (ImageButton) v.findViewById(R.id.add_video);
        mRequestLocation = (ImageButton) v.findViewById(R.id.add_location);

        mRequestPicture.setOnClickListener(this);
        mRequestCamera.setOnClickListener(this);
        mRequestFile.setOnClickListener(this);
        mRequestVideo.setOnClickListener(this);
        mRequestLocation.setOnClickListener(this);
        mSend.setOnClickListener(this);
        mAddMore.setOnClickListener(this);
        mCallController.setOnClickListener(this);

        // setOnClickListener makes the send button clickable, so it stays tappable until the first
        // text change runs updateSendButtonState.
        mEditMessage.addTextChangedListener(mMessageWatcher);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume .." + isOnActivityResult());
        // Runs only after a picker or recorder returned OK, and sends the recorded content with no
        // extra tap.
        if (isOnActivityResult()) {
            sendMessage();
            // Cleared after the send, so a later pause and resume does not send the same content
            // again.
            mIsOnActivityResult = false;
        }
    }

    public void setFragmentSizeObserver(
            MinotiaMeasureLinearLayout.FragmentSizeObserver fragmentSizeObserver) {
    }

    public void toogleFragmentEdit() {
        Log.d(TAG, " toogle FragmentEdit ... " + isVisible());
        // Hides the keyboard before the fragment is hidden, while the focused view still has a
        // window token.
        if (isVisible()) {
        	hideSoftInput();
            getFragmentManager().beginTransaction().hide(this).commit();
        } else {
            getFragmentManager().beginTransaction().show(this).commit();

        }
    }

    /**
     * Empty text turns off clicks and shows the disabled background. Any other text turns clicks
     * on again and restores the normal background.
     */
    protected void updateSendButtonState(String currentText) {
        if (TextUtils.isEmpty(currentText)) {
            mSend.setClickable(false);
            mSend.setBackgroundResource(R.drawable.messagebt_send_disable_selector);
        } else {
            mSend.setClickable(true);
            mSend.setBackgroundResource(R.drawable.messagebt_send_selector);
        }
    }
}
