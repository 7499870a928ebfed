/*
 * Routes AsyncResult events from the phone modules to Handlers kept in one RegistrantList per
 * event kind. Kinds such as call state, connect, disconnect, hold, ring, temp and handover have a
 * normal list and an atj list. Registration puts a handler whose class name contains
 * com.cyvolio.atj into the atj list, while notification picks one list by the gotaEnabled flag, so
 * only one group hears each event. Unregistration removes the handler from both lists, so callers
 * need not know which one took it. Kinds like cancel, data, location, register, shared, sign-in,
 * sign-out and timer keep every handler in a single list.
 */
package com.cyvolio.minotia.system;

import android.content.Context;
import android.os.Handler;

import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.minotia.system.handler.RegistrantList;

public class RegistrantHub
{
  private RegistrantList activeRegistrants = new RegistrantList();
  private RegistrantList atjConnectRegistrants;
  private RegistrantList atjDisconnectRegistrants;
  private RegistrantList atjGeneralRegistrants;
  private RegistrantList atjHandoverRegistrants;
  private RegistrantList atjHoldRegistrants;
  private RegistrantList atjMediaRegistrants;
  private RegistrantList atjMutedRegistrants;
  private RegistrantList atjRingRegistrants;
  private RegistrantList atjTempRegistrants;
  private RegistrantList cancelRegistrants;
  private RegistrantList callStateRegistrants;
  private RegistrantList connectRegistrants;
  private Context context = null;
  private RegistrantList dataRegistrants;
  private RegistrantList disconnectRegistrants;
  private RegistrantList generalRegistrants;
  /**
   * Starts false, so notifications go to the normal lists until setGotaEnabled(true) is called.
   */
  private boolean gotaEnabled = false;
  private RegistrantList handoverRegistrants;
  private RegistrantList holdRegistrants;
  private RegistrantList locationRegistrants;
  private RegistrantList mediaRegistrants;
  private RegistrantList mutedRegistrants;
  private RegistrantList registerRegistrants;
  private RegistrantList ringRegistrants;
  private RegistrantList signInRegistrants;
  private RegistrantList signOutRegistrants;
  private RegistrantList sharedRegistrants;
  private RegistrantList speakerRegistrants;
  private RegistrantList tempRegistrants;
  private RegistrantList thirdPartyRegistrants;
  private RegistrantList timerRegistrants;

  public RegistrantHub(Context context)
  {
    // Together with the inline activeRegistrants, every list field is built here, so none is null
    // once construction ends.
    this.generalRegistrants = new RegistrantList();
    this.callStateRegistrants = new RegistrantList();
    this.tempRegistrants = new RegistrantList();
    this.disconnectRegistrants = new RegistrantList();
    this.ringRegistrants = new RegistrantList();
    this.connectRegistrants = new RegistrantList();
    this.holdRegistrants = new RegistrantList();
    this.mutedRegistrants = new RegistrantList();
    this.handoverRegistrants = new RegistrantList();
    this.mediaRegistrants = new RegistrantList();
    this.speakerRegistrants = new RegistrantList();
    this.atjGeneralRegistrants = new RegistrantList();
    this.atjDisconnectRegistrants = new RegistrantList();
    this.atjTempRegistrants = new RegistrantList();
    this.atjRingRegistrants = new RegistrantList();
    this.atjConnectRegistrants = new RegistrantList();
    this.atjHoldRegistrants = new RegistrantList();
    this.atjMutedRegistrants = new RegistrantList();
    this.atjHandoverRegistrants = new RegistrantList();
    this.atjMediaRegistrants = new RegistrantList();
    this.thirdPartyRegistrants = new RegistrantList();
    this.cancelRegistrants = new RegistrantList();
    this.sharedRegistrants = new RegistrantList();
    this.timerRegistrants = new RegistrantList();
    this.signInRegistrants = new RegistrantList();
    this.signOutRegistrants = new RegistrantList();
    this.registerRegistrants = new RegistrantList();
    this.locationRegistrants = new RegistrantList();
    this.dataRegistrants = new RegistrantList();

    this.context = context;
  }

  // handlers from the ATJ packages are kept in the separate atj lists
  private boolean isAtjHandler(Handler handler)
  {

		if(handler!=null)
		{
			// Uses the runtime class, so an inner or anonymous class declared in that package also
			// matches, since a name such as com.cyvolio.atj.X$1 contains the text. The test is a
			// substring match anywhere in the name, not a prefix check.
			return handler.getClass().getName().contains("com.cyvolio.atj");
		}
		else 
			return false;
  }

  private void notifyRegistrants(RegistrantList regList, AsyncResult registrantResult)
  {
    // A null list is skipped instead of throwing.
    if (regList != null)
      regList.notifyResult(registrantResult);
  }

  private void registerHandler(RegistrantList registrantlist, Handler handler, int what, Object obj)
  {
    if (registrantlist != null)
      registrantlist.register(handler, what, obj);
  }

  /**
   * Cancel handlers share one list whatever their class.
   */
  public void unregisterCancel(Handler handler)
  {
    this.cancelRegistrants.unregister(handler);
  }

  /**
   * With gotaEnabled on, call-state events go to atjGeneralRegistrants, the list registerCallState
   * fills with atj handlers. For example, with gotaEnabled true, a plain handler H1 and an atj
   * handler H2, only H2 hears this event.
   */
  public void notifyCallState(AsyncResult result)
  {
    RegistrantList registrants = this.callStateRegistrants;
    if (getGotaEnabled())
      registrants = this.atjGeneralRegistrants;
    notifyRegistrants(registrants, result);
  }

  public void notifyCancel(AsyncResult result)
  {
    this.cancelRegistrants.notifyResult(result);
  }

  /**
   * Also delivers the initial code sent by registerTempWithCode.
   */
  public void notifyConnect(AsyncResult result)
  {
    RegistrantList registrants = this.connectRegistrants;
    if (getGotaEnabled())
      registrants = this.atjConnectRegistrants;
    notifyRegistrants(registrants, result);
  }

  /**
   * Single-list kinds like this one notify every registered handler regardless of gotaEnabled.
   */
  public void notifyData(AsyncResult result)
  {
    this.dataRegistrants.notifyResult(result);
  }

  public void notifyDisconnect(AsyncResult result)
  {
    RegistrantList registrants = this.disconnectRegistrants;
    if (getGotaEnabled())
      registrants = this.atjDisconnectRegistrants;
    notifyRegistrants(registrants, result);
  }

  /**
   * Both branches choose generalRegistrants, so every general registrant hears the event whatever
   * gotaEnabled is.
   */
  public void notifyGeneral(AsyncResult result)
  {
    RegistrantList registrants = this.generalRegistrants;
    if (getGotaEnabled())
      registrants = this.generalRegistrants;
    notifyRegistrants(registrants, result);
  }

  public void notifyHandover(AsyncResult result)
  {
    RegistrantList registrants = this.handoverRegistrants;
    if (getGotaEnabled())
      registrants = this.atjHandoverRegistrants;
    notifyRegistrants(registrants, result);
  }

  public void notifyHold(AsyncResult result)
  {
    RegistrantList registrants = this.holdRegistrants;
    if (getGotaEnabled())
      registrants = this.atjHoldRegistrants;
    notifyRegistrants(registrants, result);
  }

  public void notifyLocation(AsyncResult result)
  {
    this.locationRegistrants.notifyWithResult(result);
  }

  public void notifyMuted(AsyncResult result)
  {
    RegistrantList registrants = this.mutedRegistrants;
    if (getGotaEnabled())
      registrants = this.atjMutedRegistrants;
    notifyRegistrants(registrants, result);
  }

  public void notifyRegister(AsyncResult result)
  {
    this.registerRegistrants.notifyResult(result);
  }

  public void notifyRing(AsyncResult result)
  {
    RegistrantList registrants = this.ringRegistrants;
    if (getGotaEnabled())
      registrants = this.atjRingRegistrants;
    notifyRegistrants(registrants, result);
  }

  public void notifyShared(AsyncResult result)
  {
    this.sharedRegistrants.notifyResult(result);
  }

  public void notifySignOut(AsyncResult result)
  {
    this.signOutRegistrants.notifyResult(result);
  }

  public void notifyTemp(AsyncResult result)
  {
    RegistrantList registrants = this.tempRegistrants;
    if (getGotaEnabled())
      registrants = this.atjTempRegistrants;
    notifyRegistrants(registrants, result);
  }

  public void notifyTimer(AsyncResult result)
  {
    this.timerRegistrants.notifyResult(result);
  }

  public void registerCancel(Handler handler, int what, Object obj)
  {
    this.cancelRegistrants.register(handler, what, obj);
  }

  /**
   * The list is picked by the handler's class, not by gotaEnabled. So a non-atj handler registered
   * while gotaEnabled is true sits in callStateRegistrants and misses notifyCallState until the
   * flag is turned off.
   */
  public void registerCallState(Handler handler, int what, Object obj)
  {
    RegistrantList registrants = this.callStateRegistrants;

    if (isAtjHandler(handler))
      registrants = this.atjGeneralRegistrants;
    registerHandler(registrants, handler, what, obj);
  }

  public void registerData(Handler handler, int what, Object obj)
  {
    this.dataRegistrants.register(handler, what, obj);
  }

  public void registerDisconnect(Handler handler, int what, Object obj)
  {
    RegistrantList registrants = this.disconnectRegistrants;

    if (isAtjHandler(handler))
      registrants = this.atjDisconnectRegistrants;
    registerHandler(registrants, handler, what, obj);
  }

  /**
   * Registers first, then sends an AsyncResult carrying code to the whole general list, so
   * handlers registered earlier receive it again too.
   */
  public void registerGeneralWithCode(Handler handler, int what, Object obj, int code)
  {
    this.generalRegistrants.register(handler, what, obj);
    AsyncResult result = new AsyncResult(null, Integer.valueOf(code), null);
    notifyGeneral(result);
  }

  public void registerHandover(Handler handler, int what, Object obj)
  {
    RegistrantList registrants = this.handoverRegistrants;

    if (isAtjHandler(handler))
      registrants = this.atjHandoverRegistrants;
    registerHandler(registrants, handler, what, obj);
  }

  // the code argument is not used here; no initial notification is sent
  public void registerHold(Handler handler, int what, Object obj, int code)
  {
    RegistrantList registrants = this.holdRegistrants;

    if (isAtjHandler(handler))
      registrants = this.atjHoldRegistrants;
    registerHandler(registrants, handler, what, obj);
  }

  public void registerLocation(Handler handler, int what, Object obj)
  {
    this.locationRegistrants.register(handler, what, obj);
  }

  public void registerMedia(Handler handler, int what, Object obj)
  {
    RegistrantList registrants = this.mediaRegistrants;

    if (isAtjHandler(handler))
      registrants = this.atjMediaRegistrants;
    registerHandler(registrants, handler, what, obj);
  }

  public void registerMuted(Handler handler, int what, Object obj)
  {
    RegistrantList registrants = this.mutedRegistrants;

    if (isAtjHandler(handler))
      registrants = this.atjMutedRegistrants;
    registerHandler(registrants, handler, what, obj);
  }

  public void registerRegister(Handler handler, int what, Object obj)
  {
    this.registerRegistrants.register(handler, what, obj);
  }

  public void registerRing(Handler handler, int what, Object obj)
  {
    RegistrantList registrants = this.ringRegistrants;

    if (isAtjHandler(handler))
      registrants = this.atjRingRegistrants;
    registerHandler(registrants, handler, what, obj);
  }

  public void registerShared(Handler handler, int what, Object obj)
  {
    this.sharedRegistrants.register(handler, what, obj);
  }

  public void registerSignIn(Handler handler, int what, Object obj)
  {
    this.signInRegistrants.register(handler, what, obj);
  }

  public void registerSignOut(Handler handler, int what, Object obj)
  {
    this.signOutRegistrants.register(handler, what, obj);
  }

  public void registerTemp(Handler handler, int what, Object obj)
  {
    RegistrantList registrants = this.tempRegistrants;

    if (isAtjHandler(handler))
      registrants = this.atjTempRegistrants;
    registerHandler(registrants, handler, what, obj);
  }

  /**
   * Despite the name, this fills the connect lists and announces code through notifyConnect, which
   * chooses its list by gotaEnabled. For example, an atj handler registered while gotaEnabled is
   * false lands in atjConnectRegistrants, while the initial code goes only to connectRegistrants.
   */
  public void registerTempWithCode(Handler handler, int what, Object obj, int code)
  {
    RegistrantList registrants = this.connectRegistrants;

    if (isAtjHandler(handler))
      registrants = this.atjConnectRegistrants;
    registerHandler(registrants, handler, what, obj);

    AsyncResult result = new AsyncResult(null, Integer.valueOf(code), null);
    notifyConnect(result);
  }

  public void registerTimer(Handler handler, int what, Object obj)
  {
    this.timerRegistrants.register(handler, what, obj);
  }

  /**
   * Changes only which list later notify calls use; handlers already registered stay in the list
   * they were put in.
   */
  public void setGotaEnabled(boolean enabled)
  {
    this.gotaEnabled = enabled;
  }

  /**
   * Removes the handler from both lists, because registration may have placed it in either.
   */
  public void unregisterCallState(Handler handler)
  {
    this.callStateRegistrants.unregister(handler);
    this.atjGeneralRegistrants.unregister(handler);
  }

  public void unregisterConnect(Handler handler)
  {
    this.connectRegistrants.unregister(handler);
    this.atjConnectRegistrants.unregister(handler);
  }

  public void unregisterData(Handler handler)
  {
    this.dataRegistrants.unregister(handler);
  }

  public void unregisterDisconnect(Handler handler)
  {
    this.disconnectRegistrants.unregister(handler);
    this.atjDisconnectRegistrants.unregister(handler);
  }

  public void unregisterGeneral(Handler handler)
  {
    this.generalRegistrants.unregister(handler);
  }

  public void unregisterHandover(Handler handler)
  {
    this.handoverRegistrants.unregister(handler);
    this.atjHandoverRegistrants.unregister(handler);
  }

  public void unregisterHold(Handler handler)
  {
    this.holdRegistrants.unregister(handler);
    this.atjHoldRegistrants.unregister(handler);
  }

  public void unregisterLocation(Handler handler)
  {
    this.locationRegistrants.unregister(handler);
  }

  public void unregisterMedia(Handler handler)
  {
    this.mediaRegistrants.unregister(handler);
    this.atjMediaRegistrants.unregister(handler);
  }

  public void unregisterMuted(Handler handler)
  {
    this.mutedRegistrants.unregister(handler);
    this.atjMutedRegistrants.unregister(handler);
  }

  public void unregisterRegister(Handler handler)
  {
    this.registerRegistrants.unregister(handler);
  }

  public void unregisterRing(Handler handler)
  {
    this.ringRegistrants.unregister(handler);
    this.atjRingRegistrants.unregister(handler);
  }

  public void unregisterShared(Handler handler)
  {
    this.sharedRegistrants.unregister(handler);
  }

  public void unregisterSignIn(Handler handler)
  {
    this.signInRegistrants.unregister(handler);
  }

  public void unregisterSignOut(Handler handler)
  {
    this.signOutRegistrants.unregister(handler);
  }

  public void unregisterTemp(Handler handler)
  {
    this.tempRegistrants.unregister(handler);
    this.atjTempRegistrants.unregister(handler);
  }

  public void unregisterTimer(Handler handler)
  {
    this.timerRegistrants.unregister(handler);
  }

  public boolean getGotaEnabled()
  {
    // Read by each dual-list notify method at call time, so a flag change takes effect on the next
    // event.
    return this.gotaEnabled;
  }
}
