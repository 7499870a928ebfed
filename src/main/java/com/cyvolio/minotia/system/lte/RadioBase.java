/*
 * Abstract radio base that holds event subscribers and default, empty request methods for
 * subclasses to fill in. Subscriptions come in two kinds. The set* and registerPtt* methods keep a
 * single Registrant per event, so each call replaces the previous subscriber. registerEvent,
 * registerCallEvent and the registerFor* methods add to RegistrantLists that can hold many
 * subscribers. Every request method here does nothing, so a subclass must override any request it
 * means to carry out. Power state starts unavailable and service state starts at no service.
 */
package com.cyvolio.minotia.system.lte;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.model.PubDefine;
import com.cyvolio.minotia.system.handler.Registrant;
import com.cyvolio.minotia.system.handler.RegistrantList;

public abstract class RadioBase implements RadioState {
	/**
	 * Starts at RADIO_UNAVAILABLE, which is neither the on nor the off value.
	 */
	protected RadioPowerState radioPowerState = RadioPowerState.RADIO_UNAVAILABLE;
	/**
	 * Guards only the adds to eventRegistrants and callEventRegistrants. The registerFor* lists
	 * and the single-subscriber slots are written without it.
	 */
	protected final Object lock = new Object();
	/**
	 * Starts at NOSERVICE; ServiceState2 has only NOSERVICE and LTEMODE.
	 */
	protected ServiceState2 serviceState = ServiceState2.NOSERVICE;
	
	/**
	 * Lists that accept many subscribers. Of these, methods in this class fill only
	 * eventRegistrants, callEventRegistrants and the four lists behind the registerFor* methods.
	 */
	protected RegistrantList initRegistrants = new RegistrantList();
	protected RegistrantList availableRegistrants = new RegistrantList();
	protected RegistrantList radioOnRegistrants = new RegistrantList();
	protected RegistrantList radioOffRegistrants = new RegistrantList();
	protected RegistrantList unavailableRegistrants = new RegistrantList();
	protected RegistrantList nwStateRegistrants = new RegistrantList();
	protected RegistrantList attachRegistrants = new RegistrantList();
	protected RegistrantList detachRegistrants = new RegistrantList();
	protected RegistrantList unsolicitedRegistrants = new RegistrantList();
	protected RegistrantList ussdRegistrants = new RegistrantList();
	protected RegistrantList radioStateRegistrants = new RegistrantList();
	protected RegistrantList serviceStateRegistrants = new RegistrantList();
	protected RegistrantList simStateRegistrants = new RegistrantList();
	protected RegistrantList eventRegistrants = new RegistrantList();
	protected RegistrantList callEventRegistrants = new RegistrantList();
	
	protected int lastState = -1;
	protected Context context;
	/**
	 * Single-subscriber slots. Each stays null until its setter or registerPtt* method runs, and
	 * after that it holds only the latest subscriber.
	 */
	protected Registrant radioStateRegistrant;
	protected Registrant serviceStateRegistrant;
	protected Registrant simStateRegistrant;
	protected Registrant sessionRegistrant;
	protected Registrant sipRegistrant;
	protected Registrant attachRegistrant;
	protected Registrant detachRegistrant;
	protected Registrant nattRegistrant;
	protected Registrant activityRegistrant;
	protected Registrant modeRegistrant;
	protected Registrant fallbackRegistrant;
	protected Registrant simRegistrant;
	protected Registrant imsiRegistrant;
	protected Registrant signalRegistrant;
	protected Registrant callStateRegistrant;
	protected Registrant dataConnectionRegistrant;
	protected Registrant networkTypeRegistrant;
	protected Registrant cellInfoRegistrant;
	protected Registrant ecmRegistrant;
	protected Registrant radioOffRegistrant;
	protected Registrant radioOnRegistrant;
	protected Registrant unsolicitedEventRegistrant;
	protected Registrant ussdRegistrant;
	protected Registrant smsRegistrant;
	protected Registrant pdpRegistrant;
	protected Registrant pttCallRegistrant;
	protected Registrant pttRegisterRegistrant;
	protected Registrant pttFloorRegistrant;
	protected Registrant pttEndRegistrant;
	protected Registrant pttRingRegistrant;
	protected Registrant pttSpeakerRegistrant;
	protected Registrant pttRequestRegistrant;
	protected Registrant pttMediaRegistrant;
	protected Registrant pttCancelRegistrant;
	protected Registrant pttMutedRegistrant;
	protected Registrant pttTimerRegistrant;
	protected Registrant pttSignOutRegistrant;
	protected Registrant pttLocationRegistrant;
	protected Registrant pttDataRegistrant;
	protected Registrant pttHandoverRegistrant;
	
	/**
	 * Keeps the context for subclasses. No registrant or state is set up here beyond the field
	 * initialisers.
	 */
	public RadioBase(Context context) {
		this.context = context;
	}
	
	/**
	 * The request stubs from here on do nothing. The result Message is never sent, so a caller
	 * waiting on it gets no reply unless a subclass overrides the method.
	 */
	public void requestPttTalk(int arg, Message result) {
	}
	public void requestPttRequestFloor(long id, int arg, Message result) {
	}
	public void requestPttCallConfirmAck(long id, PubDefine.GroupState state, PubDefine.Extra extra, Message result) {
	}
	public void requestPttEndCall(long id, int arg, Message result) {
	}
	public void requestPttCallConfirm(long id, PubDefine.GroupState state, PubDefine.Extra extra, Message result) {
	}
	public void requestLteSysInfo(Message result) {
	}
	public void requestImsi(Message result) {
	}
	public void requestPttRegister(int arg, Message result) {
	}
	public void requestPttAnswerDuplexCall(long id, PubDefine.GroupState state, PubDefine.Extra extra, Message result) {
	}
	public void requestPttDeRegister(int arg, Message result) {
	}
	public void requestPttReadGroupInfo(Message result) {
	}
	/**
	 * Each set* call builds a new Registrant and overwrites the slot, so a second subscriber
	 * displaces the first without any notice.
	 */
	public void setAttachRegistrant(Handler h, int what, Object obj) {
		attachRegistrant = new Registrant(h, what, obj);
	}
	public void setDetachRegistrant(Handler h, int what, Object obj) {
		detachRegistrant = new Registrant(h, what, obj);
	}
	public void setActivityRegistrant(Handler h, int what, Object obj) {
		activityRegistrant = new Registrant(h, what, obj);
	}
	public void setNattRegistrant(Handler h, int what, Object obj) {
		nattRegistrant = new Registrant(h, what, obj);
	}
	public void setModeRegistrant(Handler h, int what, Object obj) {
		modeRegistrant = new Registrant(h, what, obj);
	}
	public void setFallbackRegistrant(Handler h, int what, Object obj) {
		fallbackRegistrant = new Registrant(h, what, obj);
	}
	public void setSimRegistrant(Handler h, int what, Object obj) {
		simRegistrant = new Registrant(h, what, obj);
	}
	/**
	 * radioStateRegistrant here and the radioStateRegistrants list filled by registerForRadioState
	 * are independent stores. Registering through one does not place the handler in the other.
	 */
	public void setRadioStateRegistrant(Handler h, int what, Object obj) {
		radioStateRegistrant = new Registrant(h, what, obj);
	}
	public void setServiceStateRegistrant(Handler h, int what, Object obj) {
		serviceStateRegistrant = new Registrant(h, what, obj);
	}
	public void setSimStateRegistrant(Handler h, int what, Object obj) {
		simStateRegistrant = new Registrant(h, what, obj);
	}
	/**
	 * Unlike the set* methods, this appends, so several handlers can subscribe. The add runs under
	 * lock, so concurrent registerEvent calls take turns.
	 */
	public void registerEvent(Handler h, int what, Object obj) {
		Registrant r = new Registrant(h, what, obj);
		synchronized (lock) {
			eventRegistrants.add(r);
		}
	}
	public void setSessionRegistrant(Handler h, int what, Object obj) {
		sessionRegistrant = new Registrant(h, what, obj);
	}
	public void setSipRegistrant(Handler h, int what, Object obj) {
		sipRegistrant = new Registrant(h, what, obj);
	}
	
	
	public void setImsiRegistrant(Handler h, int what, Object obj) {
		imsiRegistrant = new Registrant(h, what, obj);
	}
	public void setSignalRegistrant(Handler h, int what, Object obj) {
		signalRegistrant = new Registrant(h, what, obj);
	}
	public void setCallStateRegistrant(Handler h, int what, Object obj) {
		callStateRegistrant = new Registrant(h, what, obj);
	}
	public void setDataConnectionRegistrant(Handler h, int what, Object obj) {
		dataConnectionRegistrant = new Registrant(h, what, obj);
	}
	public void setNetworkTypeRegistrant(Handler h, int what, Object obj) {
		networkTypeRegistrant = new Registrant(h, what, obj);
	}
	public void setCellInfoRegistrant(Handler h, int what, Object obj) {
		cellInfoRegistrant = new Registrant(h, what, obj);
	}
	public void setEcmRegistrant(Handler h, int what, Object obj) {
		ecmRegistrant = new Registrant(h, what, obj);
	}
	/**
	 * radioOffRegistrant and radioOnRegistrant are single slots, separate from the
	 * radioOffRegistrants and radioOnRegistrants lists. Setting a slot does not add to the
	 * matching list.
	 */
	public void setRadioOffRegistrant(Handler h, int what, Object obj) {
		radioOffRegistrant = new Registrant(h, what, obj);
	}
	public void setRadioOnRegistrant(Handler h, int what, Object obj) {
		radioOnRegistrant = new Registrant(h, what, obj);
	}
	/**
	 * Likewise separate from unsolicitedRegistrants, which registerForUnsolicited fills.
	 */
	public void setUnsolicitedEventRegistrant(Handler h, int what, Object obj) {
		unsolicitedEventRegistrant = new Registrant(h, what, obj);
	}
	public void setUssdRegistrant(Handler h, int what, Object obj) {
		ussdRegistrant = new Registrant(h, what, obj);
	}
	public void setSmsRegistrant(Handler h, int what, Object obj) {
		smsRegistrant = new Registrant(h, what, obj);
	}
	public void setPdpRegistrant(Handler h, int what, Object obj) {
		pdpRegistrant = new Registrant(h, what, obj);
	}

	/**
	 * Despite the register prefix, the registerPtt* methods replace a single slot, as the set*
	 * methods do; they do not add to a list.
	 */
	public void registerPttCall(Handler h, int what, Object obj) {
		pttCallRegistrant = new Registrant(h, what, obj);
	}
	
	public void registerPttRegister(Handler h, int what, Object obj) {
		pttRegisterRegistrant = new Registrant(h, what, obj);
	}
	
	/**
	 * Appends to callEventRegistrants under lock, as registerEvent does. These are the only two
	 * adding methods that take the lock.
	 */
	public void registerCallEvent(Handler h, int what, Object obj) {
		Registrant r = new Registrant(h, what, obj);
		synchronized (lock) {
			callEventRegistrants.add(r);
		}
	}
	public void registerPttFloor(Handler h, int what, Object obj) {
		pttFloorRegistrant = new Registrant(h, what, obj);
	}
	public void registerPttEnd(Handler h, int what, Object obj) {
		pttEndRegistrant = new Registrant(h, what, obj);
	}
	
	public void registerPttRing(Handler h, int what, Object obj) {
		pttRingRegistrant = new Registrant(h, what, obj);
	}
	public void registerPttSpeaker(Handler h, int what, Object obj) {
		pttSpeakerRegistrant = new Registrant(h, what, obj);
	}
	
	public void registerPttRequest(Handler h, int what, Object obj) {
		pttRequestRegistrant = new Registrant(h, what, obj);
	}
	public void registerPttMedia(Handler h, int what, Object obj) {
		pttMediaRegistrant = new Registrant(h, what, obj);
	}
	public void registerPttCancel(Handler h, int what, Object obj) {
		pttCancelRegistrant = new Registrant(h, what, obj);
	}
	public void registerPttMuted(Handler h, int what, Object obj) {
		pttMutedRegistrant = new Registrant(h, what, obj);
	}
	public void registerPttTimer(Handler h, int what, Object obj) {
		pttTimerRegistrant = new Registrant(h, what, obj);
	}
	public void registerPttSignOut(Handler h, int what, Object obj) {
		pttSignOutRegistrant = new Registrant(h, what, obj);
	}
	public void registerPttLocation(Handler h, int what, Object obj) {
		pttLocationRegistrant = new Registrant(h, what, obj);
	}
	public void registerPttData(Handler h, int what, Object obj) {
		pttDataRegistrant = new Registrant(h, what, obj);
	}
	public void registerPttHandover(Handler h, int what, Object obj) {
		pttHandoverRegistrant = new Registrant(h, what, obj);
	}
	
	/**
	 * The registerFor* methods delegate to RegistrantList.register, adding a subscriber instead of
	 * replacing one. They do not take lock.
	 */
	public void registerForUnsolicited(Handler h, int what, Object obj) {
		unsolicitedRegistrants.register(h, what, obj);
	}
	
	public void registerForRadioState(Handler h, int what, Object obj) {
		radioStateRegistrants.register(h, what, obj);
	}
	
	public void registerForServiceState(Handler h, int what, Object obj) {
		serviceStateRegistrants.register(h, what, obj);
	}
	
	public void registerForSimState(Handler h, int what, Object obj) {
		simStateRegistrants.register(h, what, obj);
	}
}
