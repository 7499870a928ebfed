/*
 * Handles forwarded broadcasts on IntentService's worker thread, turning each known action into a
 * message code and sending the same Message first to MessageDispatcher.dispatchMessage and then to
 * forwardMessage. Both group actions first make sure the work group exists in MessageHelper, and
 * only the updated action also pushes the current group name into GotaSystem.
 */
package com.minotia.common;

import android.app.IntentService;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.minotia.provider.message.MessageHelper;
import com.cyvolio.minotia.system.GotaSystem;

public class CommonIntentService extends IntentService {

    public CommonIntentService() {
        super("CommonIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch calls equals on the action, so intents without an action cannot be handled
        // here.
        Log.d(getClass().getName(), " intent " + intent.getAction());
        Message message = new Message();
        if (intent.getAction().equals("com.minotia.action.group_updated")) {
            MessageHelper.getInstance().checkWorkGroupExistThenInsert();
            GotaSystem.getInstance().setWorkGroupNumber(CommonUtils.getCurrentGroupName());
            message.what = 255;

        } else if (intent.getAction().equals("com.minotia.action.group_not_updated")) {
            MessageHelper.getInstance().checkWorkGroupExistThenInsert();
            message.what = 255;

        } else if (intent.getAction().equals("com.minotia.action.addrbook_updated")) {
            message.what = 252;
            Log.d(getClass().getName(), "--ADDRESS_BOOK_CHANGE_ACTION--donot notify");

        } else if (intent.getAction().equals("intent.minotia.action.CONTACT_CHANGE")) {
            message.what = 254;
            Log.d(getClass().getName(), "--CONTACT_CHANGE_ACTION--donot notify");
        }

        // An action matching no branch still goes out with what left at Message's default of 0.
        MessageDispatcher.getInstance().dispatchMessage(message);
        MessageDispatcher.getInstance().forwardMessage(message);
    }
}
