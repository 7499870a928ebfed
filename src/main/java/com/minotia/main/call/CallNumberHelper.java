/*
 * Keeps one shared record of the current message target and the number and send type used for
 * calls. MessageNumber maps group targets (types 1 and 3) to a group id through GroupDataProvider
 * when it is built or copied. NumberState holds the call number and send type. The state is first
 * filled from the first fast-call contact, and onNumberChanged overwrites it whenever
 * NotifyManager reports a change. getInstance creates the single helper on its first call.
 */
package com.minotia.main.call;

import android.util.Log;

import com.minotia.common.NotifyManager;
import com.cyvolio.model.GroupContact;
import com.cyvolio.model.PubDefine;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;

public class CallNumberHelper implements NotifyManager.NumberListener {
    private static final String TAG = "CallNumberHelper";
    private static CallNumberHelper instance;
    private MessageNumber currentNumber;
    private String fastGroupNum;
    private NumberState numberState;

    public static class MessageNumber {
        public String chatType = "chat";
        public String number;
        public int messageType;
        public String sendNumber;

        public MessageNumber(String number, int messageType) {
            this.number = number;
            this.messageType = messageType;
            // Types 1 and 3 are group targets: chat type becomes "groupchat" and sendNumber is the
            // matching group's id, or stays null if no group matches the number.
            if (this.messageType == 3 || this.messageType == 1) {
                this.chatType = "groupchat";
                GroupContact  group = GroupDataProvider.getInstance().getGroupByNumber(this.number);
                if (group != null) {
                    sendNumber = group.getGroupId();
                }
            }
        }

        /**
         * Builds a new object from number and type and runs the group lookup again, so chatType
         * and sendNumber come from the provider's current data, not from this object's fields.
         */
        private MessageNumber copy() {
            MessageNumber data = new MessageNumber();
            data.number = number;
            data.messageType = messageType;
            if (data.messageType == 3 || data.messageType == 1) {
                data.chatType = "groupchat";
                GroupContact  group = GroupDataProvider.getInstance().getGroupByNumber(data.number);
                if (group != null) {
                    data.sendNumber = group.getGroupId();
                }
            }
            return data;
        }

        public MessageNumber() {
        }

        /**
         * Group types return the resolved group id, which may be null; any other type returns the
         * raw number, so type 2 with number "100" gives "100".
         */
        public String getSendNumber() {
            if (messageType == 3 || messageType == 1) {
                return sendNumber;
            } else {
                return number;
            }
        }

        @Override
        public String toString() {
            return "MessageNumber number:" + number + " message type:" + messageType + " chat " + chatType + " sendNumber " + getSendNumber();
        }
    }

    public static class NumberState {
        public int sendType;
        public String number;


        private NumberState() {
            // New states default to send type 1.
            sendType = 1;
        }

        private NumberState copy() {
            NumberState state = new NumberState();
            state.number = number;
            state.sendType = sendType;
            return state;
        }
    }

    private CallNumberHelper() {
        log("CallNumberHelper()");
        numberState = new NumberState();
        numberState.copy();
        loadDefaultNumber();
    }

    public static CallNumberHelper getInstance() {
        if (instance == null) {
            instance = new CallNumberHelper();
        }
        return instance;
    }

    private void setSendType(int type) {
        // Reduces any input to 1 or 0: 1 stays 1, while 2 or -1 becomes 0.
        switch (type) {
            case 1:
                numberState.sendType = 1;
                break;
            default:
                numberState.sendType = 0;
                break;
        }

    }

    private void log(String log) {
        Log.d(TAG, log);
    }

    public void setCurrentNumber(MessageNumber number) {
        // The argument must be non-null here because copy is called on it; the stored copy is a
        // separate object from the caller's.
        if (currentNumber == null || !currentNumber.equals(number)) {
            currentNumber = number.copy();
        }
    }

    @Override
    public void onNumberChanged(String number, int sendType) {
        log("onNumberChaged(): " + number);
        // The number is stored as given, while the send type is normalized first.
        this.numberState.number = number;
        setSendType(sendType);
    }

    public NumberState getNumberState() {
        // Returns the live state object, so callers see later changes made by onNumberChanged or
        // loadDefaultNumber.
        return this.numberState;
    }

    /*
        This method will return current number
     */
    public MessageNumber getCurrentNumber() {
        return currentNumber;
    }

    //set default num.
    public void loadDefaultNumber() {
        log("setDefaultNum() ");

        if (GroupDataProvider.getInstance() != null) {
            PubDefine.ContactBase contact = GroupDataProvider.getInstance().getFirstFastCall();
            // When no fast-call contact is found, fastGroupNum keeps any value it already had.
            if (contact != null) {
                fastGroupNum = contact.getNumber();
            }
            log("mFastGroupNum = " + fastGroupNum);
        } else {
            log("Can Not get fastGroup !!");
        }
        // If a fast-call number exists, the state is reset to it with send type 1; otherwise the
        // number is cleared and the send type is left unchanged.
        if (fastGroupNum != null) {
            numberState.number = fastGroupNum;
            numberState.sendType = 1;
        } else {
            numberState.number = null;
        }
    }

}
