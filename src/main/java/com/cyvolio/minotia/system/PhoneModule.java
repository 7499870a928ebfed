/*
 * Base for one phone back end: a ContextHandler keyed by the NAT session interval value that
 * PhoneSwitcher uses to find it. Its handleMessage relays message 2001 to
 * RegistrantHub.notifyCallState and 2002 to notifyTemp, so AsyncResults posted to this handler
 * with those codes reach the hub's registrants. The three abstract handlers receive
 * PhoneSwitcher's switching messages. The remaining methods return fixed defaults or only log
 * until a subclass overrides them.
 */
package com.cyvolio.minotia.system;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.cyvolio.minotia.system.call.CallHandler;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.minotia.system.handler.ContextHandler;
import com.cyvolio.minotia.system.location.BaiduLocationManager;
import com.cyvolio.model.CallStates;
import com.cyvolio.model.Placeholder;

public abstract class PhoneModule extends ContextHandler{
    protected RegistrantHub registry = null;
    protected Context context = null;
    /**
     * Set only in the constructor and used as the lookup key by PhoneSwitcher.getPhone.
     */
    private int natSessionInterval;

    protected PhoneModule(Context context, int natSessionInterval, RegistrantHub registry){
        this.context = context;
        this.natSessionInterval= natSessionInterval;
        this.registry = registry;
    }
    
    public int getNatSessionInterval(){
    	return natSessionInterval;
    }
    
    /**
     * Only logs; getNatSessionInterval keeps returning the constructor value.
     */
    public void setNatSessionInterval(int NatInterval){
    	log2("setNatSessionInterval " + NatInterval);
    }
    
    public abstract void handleStateMessage(Message msg);
    
    /**
     * PhoneSwitcher passes here a message with what 100, wrapping its own callback, when this
     * module is to become active.
     */
    public abstract void handleTempMessage(Message msg);
    
    /**
     * PhoneSwitcher passes here a message with what 101, wrapping its callback, when this module
     * is to give up the active role.
     */
    public abstract void handleSessionMessage(Message msg);

    protected void notifyCallStatus(AsyncResult result)
    {
      // registry comes from the constructor and must be non-null for either relay to work.
      this.registry.notifyCallState(result);
    }

    public void cancelRegisterTimer(){
    	log2("cancleRegisterTimer ");
    }
    
    public void signInLocation(BaiduLocationManager bLocationManager){
    	log2("signIn location ");
    }
    
    public void signIn(){
    	log2("signIn ");
    }
    
    public boolean isReady()
    {
      return true;
    }

    public boolean isBusy()
    {
      return false;
    }

    public boolean isSignedIn()
    {
      return false;
    }

    public int getLastError()
    {
      return -1;
    }
    
    public int getDefaultStateCode()
    {
      return CallStates.Status.UNDEFINE.ordinal();
    }

    public Placeholder getCallSession() {
		return null;
	}

	public int getProtocolVersion()
    {
      return 1;
    }

    public int getNetworkType() {
		return 0;
	}

	public String getPhoneNumber() {
		return null;
	}

	public int getSubId() {
		return 0;
	}

	public int getSignalLevel() {
		return 0;
	}

	public int getRadioType() {
		return 1;
	}

	public int getRetryCount() {
		return 0;
	}

	public int getMaxRetries() {
		return -1;
	}

	public int getSlotIndex() {
		return -1;
	}

	public boolean isRegistered() {
		return false;
	}

	public boolean isSessionActive() {
		return false;
	}

	public void dispose() {
		log2("dispose");
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 2001:
			log2("EVENT_CALL_STATE_CHANGE");
			// msg.obj must be an AsyncResult or the cast throws. Other what values fall through
			// the switch and are ignored.
			notifyCallStatus((AsyncResult) msg.obj);
			break;
		case 2002:
			log2("EVENT_CALL_TEMP_MESSAGE");
			notifyTempMessage((AsyncResult) msg.obj);
			break;
		}
	}

	public CallHandler getPrivateCall() {
		return null;
	}

	@Override
	protected void log2(String message) {
		String SimpleName = getClass().getSimpleName();
		Log.d(SimpleName, message);
	}

	protected void notifyTempMessage(AsyncResult result) {
		this.registry.notifyTemp(result);
	}
}
