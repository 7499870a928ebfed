/*
 * Reads the current call record from GotaSystem and classifies it by callMode and callDirection.
 * It resolves display names through contacts and group data. A static helper also labels the
 * newest work-group message thread.
 */
package com.minotia.common;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.minotia.MinotiaApp;
import com.minotia.provider.message.MessageHelper;
import com.minotia.provider.message.ThreadItem;
import com.cyvolio.minotia.dataprovider.AddrBookHelper;
import com.cyvolio.minotia.dataprovider.ContactsDao;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.PubDefine.ContactBase;
import com.cyvolio.model.GroupInfo;

public class CallHelper {
	
	Context context;
	GroupDataProvider contactStore;
	
	/**
	 * Keeps the application context rather than the passed one. The group store is built once per
	 * helper.
	 */
	public CallHelper(Context ctx) {
		this.context = ctx.getApplicationContext();
		this.contactStore = new GroupDataProvider(this.context);
	}
	
	
	/**
	 * Uses only the first row of the work-group thread query. Returns null when the cursor is null
	 * or empty or anything throws, and the cursor is closed in every case.
	 */
	public static String getLastMessageText(){
		Cursor cursor = null;
		String last = null;
		try {
			cursor = MessageHelper.getInstance().queryWorkGroupThreads();
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				ThreadItem theItem = new ThreadItem(cursor);
				last = CommonUtils.getContactName(theItem.getNumber(), theItem.getNumberType());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return last;
	}
	
	/**
	 * Null when GotaSystem is not available.
	 */
	public CallRecord2 getCurrentCall() {
		CallRecord2 rec = null;
		GotaSystem sys = MinotiaApp.getGotaSystem();
		if(sys != null) {
			rec = (CallRecord2) sys.getLTECurrentCallInfo();
		}
		return rec;
	}
	
	/**
	 * rec must not be null.
	 */
	public String getDisplayNumber(CallRecord2 rec) {
		return contactStore.getGroupName(rec.callNum, 1);
	}
	
	public boolean hasContact(String callNum) {
		AddrBookHelper abHelper = AddrBookHelper.getInstance();
        if (abHelper != null && abHelper.getAddrBookByNumber((CharSequence) callNum) != null) {
            return true;
        }
        return false;
	}
	
	/**
	 * Tries the contact name for speakNum, then speakName, then speakNum, then callNum. Example:
	 * speakNum "1001" with no contact and empty speakName returns "1001". rec must not be null.
	 */
	public String getDisplayName(CallRecord2 rec) {
		if (!TextUtils.isEmpty(rec.speakNum)) {
			GroupInfo person = new ContactsDao(context).findPersonByNumber(rec.speakNum);
			if (person != null) {
				return person.getName();
			}
		}
		
		if (!TextUtils.isEmpty(rec.speakName)) {
			return rec.speakName;
		}
		
		if (!TextUtils.isEmpty(rec.speakNum)) {
			return rec.speakNum;
		}
		
		return rec.callNum;
	}
	
	/**
	 * callMode 0 is checked here, 1 for active, 3 for private and 4 for group; a null record gives
	 * false in each.
	 */
	public boolean isIdleCall(CallRecord2 rec) {
		boolean ret = false;
		if (rec != null) {
			ret = rec.callMode == 0;
		}
		return ret;
	}
	
	public boolean isActiveCall(CallRecord2 rec) {
		boolean ret = false;
		if (rec != null) {
			ret = rec.callMode == 1;
		}
		return ret;
	}
	
	public boolean isGroupCall(CallRecord2 rec) {
		boolean ret = false;
		if (rec != null) {
			ret = rec.callMode == 4;
		}
		return ret;
	}
	
	/**
	 * True only when callDirection is 1; a null record gives false.
	 */
	public boolean isPriorityCall(CallRecord2 rec) {
		boolean ret = false;
		if (rec != null) {
			ret = rec.callDirection == 1;
		}
		return ret;
	}
	
	public boolean isPrivateCall(CallRecord2 rec) {
		boolean ret = false;
		if (rec != null) {
			ret = rec.callMode == 3;
		}
		return ret;
	}
	
	public boolean isUnsavedGroup(CallRecord2 rec) {
		if (!isGroupCall(rec)) {
			return false;
		}
		String name = contactStore.getGroupName(rec.callNum, 1);		
		return name != null;
	}

	/**
	 * Compares callNum with the number of the first fast-call entry. It is false when either the
	 * record or that entry is null.
	 */
	public boolean isSelfCall(CallRecord2 rec) {
        ContactBase myself = contactStore.getFirstFastCall();
		return (rec != null && myself != null) ? TextUtils.equals(rec.callNum, myself.getNumber())
				: false;
	}

	public boolean isUrgentCall(CallRecord2 rec) {
		boolean ret = false;
		if (rec != null) {
			ret = rec.callDirection == 1;
		}
		return ret;
	}

}
