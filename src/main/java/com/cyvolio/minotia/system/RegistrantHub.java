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

  public RegistrantHub(Context paramContext)
  {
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

    this.context = paramContext;
  }

  // handlers from the ATJ packages are kept in the separate atj lists
  private boolean isAtjHandler(Handler paramHandler)
  {

		if(paramHandler!=null)
		{
			return paramHandler.getClass().getName().contains("com.cyvolio.atj");
		}
		else 
			return false;
  }

  private void notifyRegistrants(RegistrantList regList, AsyncResult registrantResult)
  {
    if (regList != null)
      regList.notifyResult(registrantResult);
  }

  private void registerHandler(RegistrantList registrantlist, Handler handler, int what, Object obj)
  {
    if (registrantlist != null)
      registrantlist.register(handler, what, obj);
  }

  public void unregisterCancel(Handler paramHandler)
  {
    this.cancelRegistrants.unregister(paramHandler);
  }

  public void notifyCallState(AsyncResult paramAsyncResult)
  {
    RegistrantList localRegistrantList = this.callStateRegistrants;
    if (getGotaEnabled())
      localRegistrantList = this.atjGeneralRegistrants;
    notifyRegistrants(localRegistrantList, paramAsyncResult);
  }

  public void notifyCancel(AsyncResult paramAsyncResult)
  {
    this.cancelRegistrants.notifyResult(paramAsyncResult);
  }

  public void notifyConnect(AsyncResult paramAsyncResult)
  {
    RegistrantList localRegistrantList = this.connectRegistrants;
    if (getGotaEnabled())
      localRegistrantList = this.atjConnectRegistrants;
    notifyRegistrants(localRegistrantList, paramAsyncResult);
  }

  public void notifyData(AsyncResult paramAsyncResult)
  {
    this.dataRegistrants.notifyResult(paramAsyncResult);
  }

  public void notifyDisconnect(AsyncResult paramAsyncResult)
  {
    RegistrantList localRegistrantList = this.disconnectRegistrants;
    if (getGotaEnabled())
      localRegistrantList = this.atjDisconnectRegistrants;
    notifyRegistrants(localRegistrantList, paramAsyncResult);
  }

  public void notifyGeneral(AsyncResult paramAsyncResult)
  {
    RegistrantList localRegistrantList = this.generalRegistrants;
    if (getGotaEnabled())
      localRegistrantList = this.generalRegistrants;
    notifyRegistrants(localRegistrantList, paramAsyncResult);
  }

  public void notifyHandover(AsyncResult paramAsyncResult)
  {
    RegistrantList localRegistrantList = this.handoverRegistrants;
    if (getGotaEnabled())
      localRegistrantList = this.atjHandoverRegistrants;
    notifyRegistrants(localRegistrantList, paramAsyncResult);
  }

  public void notifyHold(AsyncResult paramAsyncResult)
  {
    RegistrantList localRegistrantList = this.holdRegistrants;
    if (getGotaEnabled())
      localRegistrantList = this.atjHoldRegistrants;
    notifyRegistrants(localRegistrantList, paramAsyncResult);
  }

  public void notifyLocation(AsyncResult paramAsyncResult)
  {
    this.locationRegistrants.notifyWithResult(paramAsyncResult);
  }

  public void notifyMuted(AsyncResult paramAsyncResult)
  {
    RegistrantList localRegistrantList = this.mutedRegistrants;
    if (getGotaEnabled())
      localRegistrantList = this.atjMutedRegistrants;
    notifyRegistrants(localRegistrantList, paramAsyncResult);
  }

  public void notifyRegister(AsyncResult paramAsyncResult)
  {
    this.registerRegistrants.notifyResult(paramAsyncResult);
  }

  public void notifyRing(AsyncResult paramAsyncResult)
  {
    RegistrantList localRegistrantList = this.ringRegistrants;
    if (getGotaEnabled())
      localRegistrantList = this.atjRingRegistrants;
    notifyRegistrants(localRegistrantList, paramAsyncResult);
  }

  public void notifyShared(AsyncResult paramAsyncResult)
  {
    this.sharedRegistrants.notifyResult(paramAsyncResult);
  }

  public void notifySignOut(AsyncResult paramAsyncResult)
  {
    this.signOutRegistrants.notifyResult(paramAsyncResult);
  }

  public void notifyTemp(AsyncResult paramAsyncResult)
  {
    RegistrantList localRegistrantList = this.tempRegistrants;
    if (getGotaEnabled())
      localRegistrantList = this.atjTempRegistrants;
    notifyRegistrants(localRegistrantList, paramAsyncResult);
  }

  public void notifyTimer(AsyncResult paramAsyncResult)
  {
    this.timerRegistrants.notifyResult(paramAsyncResult);
  }

  public void registerCancel(Handler paramHandler, int paramInt, Object paramObject)
  {
    this.cancelRegistrants.register(paramHandler, paramInt, paramObject);
  }

  public void registerCallState(Handler paramHandler, int paramInt, Object paramObject)
  {
    RegistrantList localRegistrantList = this.callStateRegistrants;

    if (isAtjHandler(paramHandler))
      localRegistrantList = this.atjGeneralRegistrants;
    registerHandler(localRegistrantList, paramHandler, paramInt, paramObject);
  }

  public void registerData(Handler paramHandler, int paramInt, Object paramObject)
  {
    this.dataRegistrants.register(paramHandler, paramInt, paramObject);
  }

  public void registerDisconnect(Handler paramHandler, int paramInt, Object paramObject)
  {
    RegistrantList localRegistrantList = this.disconnectRegistrants;

    if (isAtjHandler(paramHandler))
      localRegistrantList = this.atjDisconnectRegistrants;
    registerHandler(localRegistrantList, paramHandler, paramInt, paramObject);
  }

  public void registerGeneralWithCode(Handler paramHandler, int paramInt1, Object paramObject, int paramInt2)
  {
    this.generalRegistrants.register(paramHandler, paramInt1, paramObject);
    AsyncResult localAsyncResult = new AsyncResult(null, Integer.valueOf(paramInt2), null);
    notifyGeneral(localAsyncResult);
  }

  public void registerHandover(Handler paramHandler, int paramInt, Object paramObject)
  {
    RegistrantList localRegistrantList = this.handoverRegistrants;

    if (isAtjHandler(paramHandler))
      localRegistrantList = this.atjHandoverRegistrants;
    registerHandler(localRegistrantList, paramHandler, paramInt, paramObject);
  }

  // the code argument is not used here; no initial notification is sent
  public void registerHold(Handler paramHandler, int paramInt1, Object paramObject, int paramInt2)
  {
    RegistrantList localRegistrantList = this.holdRegistrants;

    if (isAtjHandler(paramHandler))
      localRegistrantList = this.atjHoldRegistrants;
    registerHandler(localRegistrantList, paramHandler, paramInt1, paramObject);
  }

  public void registerLocation(Handler paramHandler, int paramInt, Object paramObject)
  {
    this.locationRegistrants.register(paramHandler, paramInt, paramObject);
  }

  public void registerMedia(Handler paramHandler, int paramInt, Object paramObject)
  {
    RegistrantList localRegistrantList = this.mediaRegistrants;

    if (isAtjHandler(paramHandler))
      localRegistrantList = this.atjMediaRegistrants;
    registerHandler(localRegistrantList, paramHandler, paramInt, paramObject);
  }

  public void registerMuted(Handler paramHandler, int paramInt, Object paramObject)
  {
    RegistrantList localRegistrantList = this.mutedRegistrants;

    if (isAtjHandler(paramHandler))
      localRegistrantList = this.atjMutedRegistrants;
    registerHandler(localRegistrantList, paramHandler, paramInt, paramObject);
  }

  public void registerRegister(Handler paramHandler, int paramInt, Object paramObject)
  {
    this.registerRegistrants.register(paramHandler, paramInt, paramObject);
  }

  public void registerRing(Handler paramHandler, int paramInt, Object paramObject)
  {
    RegistrantList localRegistrantList = this.ringRegistrants;

    if (isAtjHandler(paramHandler))
      localRegistrantList = this.atjRingRegistrants;
    registerHandler(localRegistrantList, paramHandler, paramInt, paramObject);
  }

  public void registerShared(Handler paramHandler, int paramInt, Object paramObject)
  {
    this.sharedRegistrants.register(paramHandler, paramInt, paramObject);
  }

  public void registerSignIn(Handler paramHandler, int paramInt, Object paramObject)
  {
    this.signInRegistrants.register(paramHandler, paramInt, paramObject);
  }

  public void registerSignOut(Handler paramHandler, int paramInt, Object paramObject)
  {
    this.signOutRegistrants.register(paramHandler, paramInt, paramObject);
  }

  public void registerTemp(Handler paramHandler, int paramInt, Object paramObject)
  {
    RegistrantList localRegistrantList = this.tempRegistrants;

    if (isAtjHandler(paramHandler))
      localRegistrantList = this.atjTempRegistrants;
    registerHandler(localRegistrantList, paramHandler, paramInt, paramObject);
  }

  public void registerTempWithCode(Handler paramHandler, int paramInt1, Object paramObject, int paramInt2)
  {
    RegistrantList localRegistrantList = this.connectRegistrants;

    if (isAtjHandler(paramHandler))
      localRegistrantList = this.atjConnectRegistrants;
    registerHandler(localRegistrantList, paramHandler, paramInt1, paramObject);

    AsyncResult localAsyncResult = new AsyncResult(null, Integer.valueOf(paramInt2), null);
    notifyConnect(localAsyncResult);
  }

  public void registerTimer(Handler paramHandler, int paramInt, Object paramObject)
  {
    this.timerRegistrants.register(paramHandler, paramInt, paramObject);
  }

  public void setGotaEnabled(boolean paramBoolean)
  {
    this.gotaEnabled = paramBoolean;
  }

  public void unregisterCallState(Handler paramHandler)
  {
    this.callStateRegistrants.unregister(paramHandler);
    this.atjGeneralRegistrants.unregister(paramHandler);
  }

  public void unregisterConnect(Handler paramHandler)
  {
    this.connectRegistrants.unregister(paramHandler);
    this.atjConnectRegistrants.unregister(paramHandler);
  }

  public void unregisterData(Handler paramHandler)
  {
    this.dataRegistrants.unregister(paramHandler);
  }

  public void unregisterDisconnect(Handler paramHandler)
  {
    this.disconnectRegistrants.unregister(paramHandler);
    this.atjDisconnectRegistrants.unregister(paramHandler);
  }

  public void unregisterGeneral(Handler paramHandler)
  {
    this.generalRegistrants.unregister(paramHandler);
  }

  public void unregisterHandover(Handler paramHandler)
  {
    this.handoverRegistrants.unregister(paramHandler);
    this.atjHandoverRegistrants.unregister(paramHandler);
  }

  public void unregisterHold(Handler paramHandler)
  {
    this.holdRegistrants.unregister(paramHandler);
    this.atjHoldRegistrants.unregister(paramHandler);
  }

  public void unregisterLocation(Handler paramHandler)
  {
    this.locationRegistrants.unregister(paramHandler);
  }

  public void unregisterMedia(Handler paramHandler)
  {
    this.mediaRegistrants.unregister(paramHandler);
    this.atjMediaRegistrants.unregister(paramHandler);
  }

  public void unregisterMuted(Handler paramHandler)
  {
    this.mutedRegistrants.unregister(paramHandler);
    this.atjMutedRegistrants.unregister(paramHandler);
  }

  public void unregisterRegister(Handler paramHandler)
  {
    this.registerRegistrants.unregister(paramHandler);
  }

  public void unregisterRing(Handler paramHandler)
  {
    this.ringRegistrants.unregister(paramHandler);
    this.atjRingRegistrants.unregister(paramHandler);
  }

  public void unregisterShared(Handler paramHandler)
  {
    this.sharedRegistrants.unregister(paramHandler);
  }

  public void unregisterSignIn(Handler paramHandler)
  {
    this.signInRegistrants.unregister(paramHandler);
  }

  public void unregisterSignOut(Handler paramHandler)
  {
    this.signOutRegistrants.unregister(paramHandler);
  }

  public void unregisterTemp(Handler paramHandler)
  {
    this.tempRegistrants.unregister(paramHandler);
    this.atjTempRegistrants.unregister(paramHandler);
  }

  public void unregisterTimer(Handler paramHandler)
  {
    this.timerRegistrants.unregister(paramHandler);
  }

  public boolean getGotaEnabled()
  {
    return this.gotaEnabled;
  }
}
