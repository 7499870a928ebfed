/*
 * Shows a short menu for the ongoing call's audio: one row to switch the output route and, while
 * the call counts as connected, a row to mute or unmute the microphone. refreshOptions rebuilds
 * the rows from the speakerphone state, the last headset state and callConnected, and every
 * call-state and headset callback ends by calling it. Choosing a row applies the change through
 * AudioManager or MediaManager and closes the activity. Rows are matched by their label text, so
 * the labels loaded in loadLabels must stay distinct.
 */
package com.minotia.main.account;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minotia.R;
import com.minotia.common.BaseActivity;
import com.minotia.common.NotifyManager;
import com.minotia.main.call.CallController2;
import com.minotia.main.call.CallListeners;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.minotia.system.call.MediaManager;

import java.util.ArrayList;

public class CallVoiceActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        NotifyManager.TypeListener, CallListeners.StateListener {
    private TextView titleView;

    private ListView listView;

    private LayoutInflater inflater;

    private VoiceOptionAdapter adapter;

    private ArrayList<String> items;

    private String receiverLabel;
    private String headsetLabel;
    private String speakerLabel;
    private String micOnLabel;
    private String micOffLabel;

    private AudioManager audioManager;

    /**
     * Read by onTypeChanged to decide whether a headset state of 0 refreshes the rows; starts as
     * UNDEFINE.
     */
    private CallStates.Status callState = CallStates.Status.UNDEFINE;

    /**
     * Last value from onTypeChanged. Value 0, the default, makes refreshOptions offer the receiver
     * row, and any other value offers the headset row.
     */
    private int headsetState;

    /** true-激活状态, false-待机状态 */
    private boolean callConnected = false;

    /**
     * Must run after items and adapter exist, because it ends with refreshOptions.
     */
    private void loadLabels() {
        receiverLabel = getResources().getString(R.string.call_voice_receiver);
        speakerLabel = getResources().getString(R.string.call_voice_speaker);
        headsetLabel = getResources().getString(R.string.call_voice_headset);
        micOnLabel = getResources().getString(R.string.call_voice_mic_on);
        micOffLabel = getResources().getString(R.string.call_voice_mic_off);

        refreshOptions();
    }

    /**
     * The first row names the route to switch to, not the current one: with speakerphone on it
     * offers receiver (headsetState 0) or headset (any other value), and with speakerphone off it
     * offers speaker. When callConnected is true a second row follows: micOnLabel while the call
     * flag is true, which onItemClick sets on muting, otherwise micOffLabel. So the list holds one
     * or two rows.
     */
    private void refreshOptions() {
        items.clear();
        if (audioManager.isSpeakerphoneOn()) {
            if (headsetState == 0) {
                items.add(receiverLabel);
            } else {
                items.add(headsetLabel);
            }
        } else {
            items.add(speakerLabel);
        }

        if (callConnected) {
            // 激活状态时才显示Mic选项
            if (CallController2.getInstance().isCallFlag()) {
                items.add(micOnLabel);
            } else {
                items.add(micOffLabel);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * onIdle, onSpeak, onListen and onDefault all clear callConnected, which removes the mic row.
     */
    @Override
    public void onIdle(int callMode, CallRecord2 record) {
        callConnected = false;
        refreshOptions();
    }

    @Override
    public void onWaiting(CallRecord2 record) {
        // Waiting counts as connected only for callMode 3; any other mode hides the mic row.
        if (record.callMode == 3) {
            callConnected = true;
            refreshOptions();
        } else {
            callConnected = false;
            refreshOptions();
        }
    }

    @Override
    public void onSpeak(int prio, CallRecord2 record) {
        callConnected = false;
        refreshOptions();
    }

    /**
     * Besides onWaiting with mode 3, onConnect is the only callback that shows the mic row.
     */
    @Override
    public void onConnect(CallRecord2 record) {
        callConnected = true;
        refreshOptions();
    }

    @Override
    public void onListen(int prio, CallRecord2 record) {
        callConnected = false;
        refreshOptions();
    }

    @Override
    public void onDefault(int prio, CallRecord2 record) {
        callConnected = false;
        refreshOptions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // audioManager and inflater are read later by refreshOptions and the adapter.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        inflater = LayoutInflater.from(this);
        if (DeviceInfo.getInstance().isVariantA()) {
            setTitle(R.layout.title_style_one_x3);
        } else if (DeviceInfo.getInstance().isRestrictedDevice()) {
            setTitle(R.layout.title_style_one_i6);
        } else {
            setTitle(R.layout.title_style_one);
        }
        setContentView(R.layout.call_voice_activity);

        titleView = (TextView) findViewById(R.id.title_name);
        titleView.setText(R.string.call_voice_title);

        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        // items and adapter are created before loadLabels, which calls refreshOptions and needs
        // both.
        items = new ArrayList<String>();
        adapter = new VoiceOptionAdapter();
        listView.setAdapter(adapter);

        loadLabels();

        // Listeners are added only when isSupportedPhone is false. onDestroy removes both
        // listeners in either case.
        if (!DeviceInfo.getInstance().isSupportedPhone()) {
            CallController2.getInstance().addStateListener(CallVoiceActivity.this);
            NotifyManager.getInstance().addTypeListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Both removals run unconditionally, including when onCreate added no listener.
        CallController2.getInstance().removeStateListener(this);
        NotifyManager.getInstance().removeTypeListener(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes items directly, since the list has no header or footer.
        String item = items.get(position);
        Log.d("CallVoiceActivity", "onItem Click position " + position
                + " item " + item);
        // The receiver and headset rows both only turn the speakerphone off; no separate headset
        // routing is done here.
        if (item.equals(receiverLabel)) {
            audioManager.setSpeakerphoneOn(false);

        } else if (item.equals(speakerLabel)) {
            audioManager.setSpeakerphoneOn(true);

        } else if (item.equals(headsetLabel)) {
            audioManager.setSpeakerphoneOn(false);

        } else if (item.equals(micOnLabel)) {
            MediaManager.getInstance().muteMic2(null, false);
            CallController2.getInstance().setCallFlag(false);
        } else if (item.equals(micOffLabel)) {
            MediaManager.getInstance().muteMic2(null, true);
            CallController2.getInstance().setCallFlag(true);
        }

        // 显示选中状态
        View check = view.findViewById(R.id.checked);
        check.setVisibility(View.VISIBLE);

        // The check mark is shown on the tapped row just before finish closes the menu.
        finish();
    }

    @Override
    public void onTypeChanged(final int state) {
        Log.d("CallVoiceActivity", "onHeadsetStateChanged: state = " + state);
        Log.d("CallVoiceActivity", "onHeadsetStateChanged mCurrentCallState: "
                + " " + callState.toString());
        headsetState = state;
        if (headsetState == 0) {
            if (callState != CallStates.Status.UNDEFINE
                    && callState != CallStates.Status.LTEDEFAULT
                    && callState != CallStates.Status.LTECONNECT) {
                refreshOptions();
            }
        } else if (headsetState == 1) {
            refreshOptions();
        }
    }

    class VoiceOptionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VoiceOptionViewHolder holder;
            if (convertView == null) {
                holder = new VoiceOptionViewHolder();

                convertView = inflater.inflate(R.layout.call_voice_item, parent, false);

                holder.nameText = (TextView) convertView.findViewById(R.id.voice_name);
                holder.checkedIcon = (ImageView) convertView.findViewById(R.id.checked);
                convertView.setTag(holder);
            } else {
                holder = (VoiceOptionViewHolder) convertView.getTag();
            }

            // A recycled row may still show a check mark from an earlier bind, so every bind hides
            // it first.
            holder.checkedIcon.setVisibility(View.GONE);

            String label = items.get(position);
            holder.nameText.setText(label);
            return convertView;
        }

        class VoiceOptionViewHolder {
            TextView nameText;

            ImageView checkedIcon;
        }
    }
}
