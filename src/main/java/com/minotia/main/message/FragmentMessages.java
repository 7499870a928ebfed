package com.minotia.main.message;

import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.common.CommonUtils;
import com.minotia.common.StateCallback;
import com.minotia.main.call.CallBottomView;
import com.minotia.main.call.CallNumberHelper;
import com.minotia.main.message.http.HttpDownloadUtil;
import com.minotia.main.message.pull2refresh.PullableListView;
import com.minotia.provider.message.CachedMessage;
import com.minotia.provider.message.MessageHelper;
import com.minotia.provider.message.MessageProviderHelper;
import com.cyvolio.minotia.system.GotaSystem;

import org.valvotor.MessageInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The chat of one number, hosted by ActivityMessages: the thread's messages as MessageLayout rows,
 * newest at the bottom, older pages loaded when the list is pulled at its top. The compose bar is
 * FragmentEdit beside it in the activity's layout.
 */
public class FragmentMessages extends Fragment implements StateCallback,
        MessageLayout.CacheChanged, AbsListView.OnScrollListener {

    public static final String TAG = "FragmentMessages";
    private static final int QUERY_TOKEN = 101;
    private static final int PAGE_SIZE = 20;

    /** Set while no chat screen is shown; MessageLayout then lets its player go. */
    public static boolean mIsDestroy = true;

    private PullableListView mListView;
    private final MessagesAdapter mAdapter = new MessagesAdapter();
    private final ArrayList<CachedMessage> mMessages = new ArrayList<CachedMessage>();
    private final SparseArray<CachedMessage> mCache = new SparseArray<CachedMessage>();
    private QueryHandler mQueryHandler;
    private final Handler mHandler = new Handler();
    private ContentObserver mObserver;

    private String mNumber;
    private int mNumberType;
    private int mThreadId = -1;
    private int mShowCount = PAGE_SIZE;
    private int mTotal;
    private boolean mLoadingOlder;
    private boolean mNeedReply;
    private MessageLayout mPlaying;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_messages, container, false);
        mListView = (PullableListView) v.findViewById(R.id.message_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mIsDestroy = false;
        mQueryHandler = new QueryHandler(getActivity());
        mObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                startQuery();
            }
        };
        getActivity().getContentResolver().registerContentObserver(MessageProviderHelper.MESSAGES_URI,
                true, mObserver);
        View root = getActivity().findViewById(R.id.messages_root);
        if (root instanceof MinotiaMeasureLinearLayout) {
            ((MinotiaMeasureLinearLayout) root).setFragmentSizeObserver(
                    new MinotiaMeasureLinearLayout.FragmentSizeObserver() {
                        @Override
                        public void doFragmentSizeChanged(int widthDiff, int heightDiff) {
                            FragmentEdit edit = getEdit();
                            if (edit != null) {
                                edit.doFragmentSizeChanged(widthDiff, heightDiff);
                            }
                        }
                    });
        }
        if (MinotiaApp.mCallBottomView instanceof CallBottomView) {
            ((CallBottomView) MinotiaApp.mCallBottomView).setInputState(this);
        }
        updateDate(getActivity().getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mIsDestroy = true;
        stopPlayAudio();
        if (MinotiaApp.mCallBottomView instanceof CallBottomView) {
            ((CallBottomView) MinotiaApp.mCallBottomView).setInputState(null);
        }
        if (mObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(mObserver);
        }
        MessageProviderHelper.getInstance().setCurrentThreadId(-1);
        MessageHelper.getInstance().setPhoneNumber(null);
    }

    /**
     * Shows the chat of the intent's number, and forwards the message it names, if any.
     */
    public void updateDate(Intent intent) {
        mNumber = intent.getStringExtra("number");
        mNumberType = intent.getIntExtra("number_type", -1);
        mShowCount = PAGE_SIZE;
        mCache.clear();
        MessageHelper.getInstance().setPhoneNumber(mNumber);
        if (intent.getBooleanExtra("forward", false)) {
            // Forwarded once: the extra is dropped so a later reload does not send it again.
            int messageId = intent.getIntExtra("message_id", -1);
            intent.removeExtra("forward");
            if (messageId != -1) {
                forwardMessage(messageId);
            }
        }
        startQuery();
    }

    private void startQuery() {
        if (getActivity() == null || TextUtils.isEmpty(mNumber)) {
            return;
        }
        Context context = getActivity();
        mThreadId = MessageProviderHelper.queryThreadId(context, mNumber, CommonUtils.getLocalNumber(), 0);
        if (mThreadId == -1) {
            mMessages.clear();
            mAdapter.notifyDataSetChanged();
            return;
        }
        MessageProviderHelper.getInstance().setCurrentThreadId(mThreadId);
        MessageHelper.getInstance().markThreadAsRead(mThreadId);
        MessageHelper.getInstance().updateMessageState(mThreadId, 0);
        mTotal = MessageHelper.getInstance().countThreadMessages(mThreadId);
        MessageProviderHelper.getInstance().startQueryMessages(mQueryHandler, QUERY_TOKEN, mThreadId,
                mShowCount, Math.max(0, mTotal - mShowCount));
    }

    private void onMessagesLoaded(Cursor cursor) {
        int oldCount = mMessages.size();
        mMessages.clear();
        mCache.clear();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CachedMessage message = new CachedMessage(getActivity(), cursor);
                mMessages.add(message);
                mCache.put(message.rowId, message);
            }
            cursor.close();
        }
        mAdapter.notifyDataSetChanged();
        if (mLoadingOlder) {
            // The rows that were on top stay in view; the older page is above them.
            mListView.setSelection(Math.max(0, mMessages.size() - oldCount));
            mLoadingOlder = false;
        } else {
            mListView.setSelection(mMessages.size() - 1);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A pull at the top loads the previous page, while the thread has older messages.
        if (scrollState != SCROLL_STATE_IDLE && mListView.canPullDown() && mShowCount < mTotal
                && !mLoadingOlder) {
            mLoadingOlder = true;
            mShowCount += PAGE_SIZE;
            startQuery();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private void forwardMessage(int messageId) {
        GotaSystem gotaSystem = MinotiaApp.getGotaSystem();
        if (gotaSystem == null || !gotaSystem.isMmsLoginReady()) {
            CommonUtils.showToast(getActivity(), R.string.message_service_unregist);
            return;
        }
        Cursor cursor = MessageHelper.getInstance().getMessageBodyCursor(messageId);
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        String body = cursor.getString(0);
        int bodyType = cursor.getInt(1);
        cursor.close();
        CallNumberHelper.MessageNumber number = new CallNumberHelper.MessageNumber(mNumber, mNumberType);
        String fromUser = bodyType == 0 ? "" : number.getSendNumber();
        HashMap<Integer, Integer> map = MessageHelper.getInstance().insertMessage(number.number, body,
                bodyType, 4, fromUser, number.chatType, CommonUtils.getLocalNumber(), number.messageType);
        int msgId = map.isEmpty() ? -1 : map.values().iterator().next();
        if (bodyType == 0 || bodyType == 10) {
            gotaSystem.sendText(new MessageInfo(CommonUtils.getLocalName(), number.getSendNumber(),
                    number.chatType, body, null, String.valueOf(msgId)));
            return;
        }
        // Photos and locations keep their JSON body as the file's description; the file is the
        // picture it names.
        String path = body;
        String reserved = String.valueOf(msgId);
        BodyMessage bodyMessage = BodyMessage.parse(body);
        if (bodyMessage != null && bodyMessage.isPhotoMsg() && bodyMessage.toPhoto() != null) {
            path = bodyMessage.toPhoto().imgPath;
            reserved = body;
        } else if (bodyMessage != null && bodyMessage.isLocationMsg()) {
            path = bodyMessage.toLocation().imgPath;
            reserved = body;
        }
        HttpDownloadUtil.getInstance().async_upload(path, msgId, null, number.getSendNumber(),
                CommonUtils.getLocalNumber(), CommonUtils.getLocalName(), number.chatType, reserved, false);
    }

    private FragmentEdit getEdit() {
        return getFragmentManager() == null ? null
                : (FragmentEdit) getFragmentManager().findFragmentById(R.id.fragment_edit);
    }

    public void toogleInput() {
        FragmentEdit edit = getEdit();
        if (edit != null) {
            edit.toogleFragmentEdit();
        }
    }

    /**
     * True while the compose bar is shown.
     */
    public boolean inputVisible() {
        FragmentEdit edit = getEdit();
        return edit != null && edit.isVisible();
    }

    /**
     * Anything but VISIBLE closes the soft keyboard of the compose bar.
     */
    public void setInputVisible(int visibility) {
        if (visibility != View.VISIBLE && getActivity() != null && getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void startAddPicture() {
        FragmentEdit edit = getEdit();
        if (edit != null) {
            edit.startAddPicture();
        }
    }

    public void startAddCamera() {
        FragmentEdit edit = getEdit();
        if (edit != null) {
            edit.startAddCamera();
        }
    }

    public void startAddFile() {
        FragmentEdit edit = getEdit();
        if (edit != null) {
            edit.startAddFile();
        }
    }

    public void startAddVideo() {
        FragmentEdit edit = getEdit();
        if (edit != null) {
            edit.startAddVideo();
        }
    }

    /**
     * Inserts the clipboard's text at the compose bar's cursor.
     */
    public void paste() {
        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        EditText editText = (EditText) getActivity().findViewById(R.id.message_eidt);
        if (cm == null || editText == null || !cm.hasPrimaryClip()) {
            return;
        }
        CharSequence text = cm.getPrimaryClip().getItemAt(0).coerceToText(getActivity());
        editText.getText().replace(Math.max(0, editText.getSelectionStart()),
                Math.max(0, editText.getSelectionEnd()), text);
    }

    public void setMessageReply(boolean needReply) {
        mNeedReply = needReply;
    }

    /**
     * Stops the row that is playing audio.
     */
    public void stopPlayAudio() {
        if (mPlaying != null) {
            mPlaying.stopPlayMedia();
            mPlaying = null;
        }
    }

    @Override
    public void onStateChanged(int what, MessageLayout layout) {
        // One row plays at a time: a row that starts playing stops the one before.
        if (layout != null && layout != mPlaying) {
            stopPlayAudio();
        }
        mPlaying = layout;
    }

    @Override
    public void onError(Object respObj, int reason) {
        Log.d(TAG, "play error " + reason);
        mPlaying = null;
    }

    @Override
    public void removeCache(int id) {
        mCache.remove(id);
    }

    private class QueryHandler extends AsyncQueryHandler {
        QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (getActivity() == null) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            onMessagesLoaded(cursor);
        }
    }

    private class MessagesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return mMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mMessages.get(position).rowId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageLayout row = (MessageLayout) convertView;
            if (row == null) {
                row = (MessageLayout) LayoutInflater.from(getActivity()).inflate(R.layout.message_item,
                        parent, false);
            }
            CachedMessage message = mMessages.get(position);
            row.registPlayState(FragmentMessages.this);
            row.registCacheChanged(FragmentMessages.this);
            // The date shows above the first row and wherever it differs from the row before.
            boolean showDate = position == 0
                    || !TextUtils.equals(message.getDateText(), mMessages.get(position - 1).getDateText());
            row.onBindData(message, showDate);
            return row;
        }
    }
}
