/*
 * Runs a call state machine on a ContextHandler: each incoming Message goes to the current
 * CallStatus, and a switch picks a registered CallStatus from statusList by its fully qualified
 * class name. A switch calls onExit on the old status, replaces currentStatus, calls onEnter on
 * the new one, and then reports the pair to the StatusListener through createStatusInfo, which
 * subclasses supply. Subclasses must fill statusList before switchStatusByName can find a target.
 */
package com.cyvolio.minotia.system;

import android.os.Message;
import android.util.Log;

import com.cyvolio.minotia.system.data.EventNames;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.minotia.system.handler.ContextHandler;
import com.cyvolio.model.CallStates;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class CallStatusMachine extends ContextHandler
{
  protected StatusListener listener = null;
  
  protected CallStatus currentStatus = null;
  /**
   * Searched in insertion order, so if two entries share a class, the first one registered is
   * always chosen.
   */
  protected ArrayList<CallStatus> statusList = new ArrayList<CallStatus>();

  protected CallStatusMachine(StatusListener statusListener)
  {
    listener = statusListener;
  }

  private void switchStatus(CallStatus status)
  {
    // A null current or target status is reported as UNDEFINE, so logging and the listener always
    // get a value.
    CallStates.Status oldCallStatus = CallStates.Status.UNDEFINE;
    CallStates.Status newCallStatus = CallStates.Status.UNDEFINE;
    if (currentStatus != null)
      oldCallStatus = currentStatus.getState();
    if (status != null)
    	newCallStatus = status.getState();
    
    log2("switchToStatus oldCallStatus = " + CallStates.Status.describe(oldCallStatus.ordinal()) +
      ", newCallStatus = " + CallStates.Status.describe(newCallStatus.ordinal()));
    
    if (currentStatus != null)
    	currentStatus.onExit(newCallStatus);
    currentStatus = status;
    
    if (currentStatus != null)
    	currentStatus.onEnter(oldCallStatus);
    // A move from UNDEFINE to LTEDEFAULT stays silent. Other changes notify the listener when
    // canNotifyUi() is true, and a change to LTEDEFAULT from any other status (say X to
    // LTEDEFAULT) notifies it even when canNotifyUi() is false.
    if ((oldCallStatus == CallStates.Status.UNDEFINE) && (newCallStatus == CallStates.Status.LTEDEFAULT))
      log2("init call state, no need to notify");
    else if ((listener != null) && ((canNotifyUi()) || (newCallStatus == CallStates.Status.LTEDEFAULT)))
    {
      listener.onStatusInfoChanged(createStatusInfo(oldCallStatus, newCallStatus));
    }
    else
    	log2("UI not receiver callstatuschangeInfo because of null ip.");
  }

  protected abstract Object createStatusInfo(CallStates.Status oldCallStatus, CallStates.Status newCallStatus);

  protected void switchStatusByName(String statusClassName)
  {
	log2("statusClassName= " + statusClassName);
    // If the current status already has that class, nothing happens, so onExit and onEnter are not
    // rerun. If no registered status matches, the current status is kept without notice.
    boolean active = false;
    if ((currentStatus != null) && (currentStatus.matchesClassName(statusClassName)))
      active = true;

    if (!active)
    {
      // switch to the first registered status whose class name matches
      for (Iterator<CallStatus> iterator = statusList.iterator(); iterator.hasNext(); ) {
        CallStatus targetStatus = iterator.next();
        if (targetStatus.getClass().getName().equals(statusClassName)) {
          switchStatus(targetStatus);
          break;
        }
      }
    }
    else
    {
    	log2("Status no changed!>>active and target status are:" + statusClassName);
    }
  }

  protected boolean canNotifyUi()
  {
    return true;
  }

  public CallStatus getCurrentStatus()
  {
    return this.currentStatus;
  }

  @Override
  public void log2(String msg)
  {
    String SimpleName = getClass().getSimpleName();
    Log.d(SimpleName, msg);
  }

  public int getCallStatusCode()
  {
    // With no current status, the code falls back to LTEDEFAULT's ordinal rather than UNDEFINE's.
    int callStatusCode = CallStates.Status.LTEDEFAULT.ordinal();
    if (getCurrentStatus() != null){
      callStatusCode = getCurrentStatus().getState().ordinal();
    }
    return callStatusCode;
}

  @Override
  public void handleMessage(Message msg)
  {
    log2("handleMessage():" + EventNames.getEventName(msg.what));
    // Messages that arrive before any status is set are logged and dropped.
    if (currentStatus != null)
    	currentStatus.processMessage(msg);
    else
    	log2("current status is null.");
  }

  public static abstract interface StatusListener
  {
    public abstract void onStatusInfoChanged(Object obj);

    public abstract void onStatusChanged(AsyncResult result);

    public abstract void onPhoneEvent(int arg1,int arg2);
  }
}
