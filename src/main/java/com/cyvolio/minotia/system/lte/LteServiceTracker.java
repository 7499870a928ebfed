/*
 * Bridges one LteSipRil instance to the phone framework. The constructor builds that instance
 * first, then a service state machine, a group manager, a GPS manager and a call tracker on top of
 * it, and forwards their callbacks to the inherited registry as notifications. Outgoing requests
 * enter through handleStateMessage and are routed by code range. Unsolicited responses registered
 * under codes 2005 and 2301–2310 come back through handleMessage. Activation and deactivation
 * replies are held in fields until the state machine reports the matching state, so each reply is
 * sent once and then cleared.
 */
package com.cyvolio.minotia.system.lte;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Message;
import android.os.SystemProperties;

import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.CallStatusMachine;
import com.cyvolio.minotia.system.PhoneModule;
import com.cyvolio.minotia.system.RegistrantHub;
import com.cyvolio.minotia.system.handler.AsyncResult;
import com.cyvolio.minotia.system.call.CallHandler;
import com.cyvolio.minotia.system.call.LteCallTracker;
import com.cyvolio.minotia.system.location.BaiduLocationManager;
import com.cyvolio.minotia.system.location.GpsManager;
import com.cyvolio.minotia.system.location.GpsReportInfoUtils;
import com.cyvolio.minotia.system.d.parser.LteSipRil;
import com.cyvolio.minotia.system.data.ConnectMsg;
import com.cyvolio.minotia.system.data.EventNames;
import com.cyvolio.minotia.system.data.StatusRecord;
import com.cyvolio.minotia.system.data.TimestampPair;
import com.cyvolio.minotia.system.data.TripleCounter;
import com.cyvolio.model.Event;
import com.cyvolio.model.ObjectHolder;
import com.cyvolio.model.Placeholder;
import com.cyvolio.model.PhoneState;
import com.cyvolio.model.PubDefine;

public class LteServiceTracker extends  PhoneModule {
    /**
     * The LteSipRil every helper is built on; all requests go through it and all event
     * registrations are made on it.
     */
    private LteSipRil locationTracker;
    private LteCallTracker dataManager;
    private LteServiceTracker2 serviceStateMachine;
    private ShakeController serviceInfo;
    /**
     * Reply held by handleTempMessage until the state machine enters state 1, 2 or 3;
     * completeActiveRequest sends it with arg1 set to 1 and clears it.
     */
    private Message activeMessage;
    /**
     * Reply held by handleSessionMessage while not connected; it is sent and cleared only when the
     * state machine enters state 2.
     */
    private Message deactiveMessage;
    /**
     * Response handler of the group manager; handleStateMessage forwards codes 3002–3099 to it,
     * and dispose quits its looper.
     */
    private LteGroupManager.GroupHandler handler;
    private LteGroupManager simManager;
    private GpsManager gpsLocator;
    /**
     * Set to true when the location callback enables reporting; a later disable reports "closed"
     * to the GPS manager only if this was true.
     */
    private boolean gpsEnabled;
    /**
     * 1 after a successful data connect event 2005 and 0 after a failed one; getSubId only logs
     * it.
     */
    private int ecmDataState;
    /**
     * Set when the modem version event 2307 arrives; request 1818 replies with arg1 1 or 0
     * depending on it.
     */
    private boolean cpVersionReceived;

    /**
     * Resets the fields, then creates locationTracker before anything else, because the state
     * machine, group manager, GPS registration, call tracker and UICC tracker all take it.
     */
    public LteServiceTracker(Context context, RegistrantHub registrantHub) {
        super(context, 0, registrantHub);
        this.locationTracker = null;
        this.dataManager = null;
        this.serviceStateMachine = null;
        this.serviceInfo = null;
        this.activeMessage = null;
        this.deactiveMessage = null;
        this.handler = null;
        this.gpsLocator = null;
        this.gpsEnabled = false;
        this.ecmDataState = 0;
        this.cpVersionReceived = false;

        // On enable, any pending closed report and location request are cancelled before a new
        // request is queued. The new request goes to the GPS manager as message 1, delayed 200 ms.
        // The interval travels as a decimal string (30 becomes "30"), and the time, id and name
        // fields are left empty.
        this.locationTracker = new LteSipRil(context, new LteServiceTracker.LocationCallback() {
            @Override
            public void onLocationChanged(boolean enabled, int locationType, int interval) {
                LteServiceTracker.this.log2("onLocationInfoUpdate gps enabled=" + enabled + "locationType = " + locationType + " interval=" + interval);
                if(enabled) {
                    if(LteServiceTracker.this.gpsLocator != null) {
                        LteServiceTracker.this.gpsLocator.cancelReportLocationClosed();
                        LteServiceTracker.this.gpsLocator.cancelLocationRequest();
                        if(LteServiceTracker.this.gpsLocator != null) {
                            LteServiceTracker.this.gpsLocator.setLocationType(locationType);
                        }

                        Message msg2 = LteServiceTracker.this.gpsLocator.obtainMessage(1);
                        GpsReportInfoUtils.LocationRequest locationRequest = new GpsReportInfoUtils.LocationRequest();
                        locationRequest.isCancel = false;
                        locationRequest.interval = Integer.toString(interval);
                        locationRequest.startTime = "";
                        locationRequest.stopTime = "";
                        locationRequest.reqId = "";
                        locationRequest.dispatchName = "";
                        msg2.obj = new AsyncResult(null, locationRequest, null);
                        LteServiceTracker.this.gpsLocator.sendMessageDelayed(msg2, 200L);
                    }

                    LteServiceTracker.this.gpsEnabled = true;
                } else {
                    // On disable, the request is always cancelled, but "closed" is reported only
                    // after an enable, so a second disable in a row reports nothing.
                    if(LteServiceTracker.this.gpsLocator != null) {
                        LteServiceTracker.this.gpsLocator.cancelLocationRequest();
                    }

                    if(LteServiceTracker.this.gpsEnabled && LteServiceTracker.this.gpsLocator != null) {
                        LteServiceTracker.this.gpsLocator.reportLocationClosed();
                    }

                    LteServiceTracker.this.gpsEnabled = false;
                }

            }
        });
        // Registers IMEI, SIM, production-test and modem-version events before the state machine
        // exists, so these early responses are not missed.
        this.registerInitEvents();
        this.log2("new LTEServiceTracker");
        // Translates state machine callbacks into registry notifications and releases the pending
        // activation and deactivation replies.
        this.serviceStateMachine = new LteServiceTracker2(this.locationTracker, this.serviceInfo, new LteServiceTracker2.LteStateListener() {
            @Override
            public void onServiceStateChanged(int stateValue) {
                LteServiceTracker.this.log2("EVENT_SERVICE_STATE_ENTER:stateValue  = " + stateValue);
                // Every state value, including 0 and unknown ones, is passed to notifyConnect
                // before the switch runs.
                AsyncResult result = new AsyncResult(null, stateValue, null);
                if(LteServiceTracker.this.registry != null) {
                    LteServiceTracker.this.registry.notifyConnect(result);
                }

                switch(stateValue) {
                    case 0:
                    default:
                        break;
                    case 1:
                        // State 1 also resets the fallback mode to 0 and pushes updateState(null,
                        // 0) after the activation reply.
                        LteServiceTracker.this.completeActiveRequest();
                        LteServiceTracker.this.serviceStateMachine.setFallbackMode(0);
                        LteServiceTracker.this.serviceStateMachine.updateState(null, 0);
                        break;
                    case 2:
                        // State 2 is the only state that releases the held deactivation reply, so
                        // a deactivate issued while disconnected waits for it.
                        LteServiceTracker.this.completeActiveRequest();
                        if(LteServiceTracker.this.deactiveMessage != null) {
                            LteServiceTracker.this.deactiveMessage.sendToTarget();
                            LteServiceTracker.this.deactiveMessage = null;
                        }
                        break;
                    case 3:
                        LteServiceTracker.this.completeActiveRequest();
                }

            }

            @Override
            public void onStateArgChanged(int flagA, int flagB) {
                // flagC is always 21; flagA and flagB are copied from the callback arguments.
                PubDefine.Flags data = new PubDefine.Flags();
                data.flagA = flagA;
                data.flagB = flagB;
                data.flagC = 21;
                AsyncResult result = new AsyncResult(null, data, null);
                LteServiceTracker.this.registry.notifySignOut(result);
            }

            @Override
            public void onStateExit(int stateId) {
            }

            @Override
            public void onStateDataChanged(PhoneState state, int type) {
                ObjectHolder data = new ObjectHolder();
                data.type = type;
                AsyncResult result = new AsyncResult(null, data, null);
                LteServiceTracker.this.log2("onServiceInfoChanged:" + state + " type is " + type);
                // The type selects which PhoneState field becomes the payload: 0 fallback, 1
                // sysmode, 2 uimState, 3 pttRestrictState. Any other type is logged and nothing is
                // notified.
                switch(type) {
                    case 0:
                        data.payload = state.fallback;
                        break;
                    case 1:
                        data.payload = state.sysmode;
                        break;
                    case 2:
                        data.payload = state.uimState;
                        break;
                    case 3:
                        data.payload = state.pttRestrictState;
                        break;
                    default:
                        LteServiceTracker.this.log2("Error to here");
                        return;
                }

                LteServiceTracker.this.registry.notifyHold(result);
            }

            @Override
            public void onServiceStatus(LteServiceStatus status) {
                // A null status is only logged. Any status other than CPST_LTE_SERVICE ends the
                // current call. The null check on dataManager covers callbacks that arrive before
                // the call tracker is built further down.
                if(status == null) {
                    LteServiceTracker.this.log2("onCPServiceChanged():cpst is null");
                } else if(!LteServiceStatus.CPST_LTE_SERVICE.equals(status) && LteServiceTracker.this.dataManager != null) {
                    LteServiceTracker.this.dataManager.endCall(null);
                }

            }
        });
        this.simManager = new LteGroupManager(this.locationTracker, this.registry);
        // Kept so that handleStateMessage can reach the group manager directly without going
        // through simManager.
        this.handler = this.simManager.getResponseHandler();
        // GPS results reach the registry as an Event of type 27 whose payload is the enabled flag.
        this.gpsLocator = new GpsManager(context, new GpsManager.LocationCallback() {
            @Override
            public void onResult(boolean enabled) {
                Event temp = new Event();
                temp.eventType = 27;
                temp.payload = enabled;
                LteServiceTracker.this.registry.notifyTemp(new AsyncResult(null, temp, null));
            }
        });
        // A dispatcher's location request (1052) reaches the GPS manager as its message 1.
        this.locationTracker.registerForGpsInfoReport(this.gpsLocator, 1, null);
        // Two listeners are given: the first feeds notifyTemp and notifyCallState, the second
        // feeds notifyRing and notifyDisconnect.
        this.dataManager = new LteCallTracker(context, this.locationTracker, this.serviceInfo, new CallStatusMachine.StatusListener() {
            @Override
            public void onPhoneEvent(int eventType, int eventData) {
                Event event = new Event();
                event.eventType = eventType;
                event.payload = eventData;
                LteServiceTracker.this.registry.notifyTemp(new AsyncResult(null, event, null));
            }

            @Override
            public void onStatusChanged(AsyncResult event) {
                LteServiceTracker.this.registry.notifyTemp(event);
            }

            @Override
            public void onStatusInfoChanged(Object callLog) {
                LteServiceTracker.this.registry.notifyCallState(new AsyncResult(null, callLog, null));
            }
        }, new CallStatusMachine.StatusListener() {
            @Override
            public void onPhoneEvent(int eventType, int eventData) {
                Event event = new Event();
                event.eventType = eventType;
                event.payload = eventData;
                LteServiceTracker.this.registry.notifyRing(new AsyncResult(null, event, null));
            }

            @Override
            public void onStatusChanged(AsyncResult event) {
                LteServiceTracker.this.registry.notifyRing(event);
            }

            @Override
            public void onStatusInfoChanged(Object callInfo) {
                LteServiceTracker.this.registry.notifyDisconnect(new AsyncResult(null, callInfo, null));
            }
        });
        UiccTracker uiccTracker = new UiccTracker();
        uiccTracker.verifyCallback(this.locationTracker, new UiccTracker.TrackerCallback() {
        });
        // Data connect and service events are registered after the call tracker exists, because
        // the 2005 branch of handleMessage calls dataManager without a null check.
        this.registerDataConnectEvent();
        this.registerServiceEvents();
    }

    private void registerInitEvents() {
        // Responses for codes 2304–2307 are handled in handleMessage.
        this.locationTracker.registerForImei(this, 2304, null);
        this.locationTracker.registerForSimState(this, 2305, null);
        this.locationTracker.registerForProdTest(this, 2306, null);
        this.locationTracker.registerForModemVersion(this, 2307, null);
    }

    private void registerServiceEvents() {
        // Codes 2301–2303 and 2308–2310 arrive in handleMessage; 2303 in turn schedules 2007 on
        // this handler.
        this.locationTracker.registerForEmciDetail(this, 2302, null);
        this.locationTracker.registerForLtelcState(this, 2301, null);
        this.locationTracker.registerForAtTimeout(this, 2303, null);
        this.locationTracker.registerForUserInfoUpdate(this, 2308, null);
        this.locationTracker.registerForGroupMemberInfo(this, 2309, null);
        this.locationTracker.registerForAlarmMessage(this, 2310, null);
    }

    private void registerDataConnectEvent() {
        this.log2("registerLTEDataConnectChange");
        this.locationTracker.registerForUnsolicited(this, 2005, null);
    }

    private void onIdle() {
    }

    /**
     * Sends the held activation reply at most once; later state changes find it null and do
     * nothing.
     */
    private void completeActiveRequest() {
        if(this.activeMessage != null) {
            this.log2("mActiveCompleteMessage!=null");
            this.activeMessage.arg1 = 1;
            this.activeMessage.sendToTarget();
            this.activeMessage = null;
        }

    }

    /**
     * Handles requests outside the ranges forwarded to the helpers. For example, 1809–1827 all
     * fall in the gap between 1700 and 3001. Each case casts msg.obj to the type it expects, so a
     * sender must supply exactly that type.
     */
    private void doHandleMessage(Message msg) {
        this.log2("doHandleMessage(): msg.what=" + EventNames.getEventName(msg.what));
        switch(msg.what) {
            case 1809:
                Message smsMsg = (Message)msg.obj;
                String phoneNumber = (String)smsMsg.obj;
                break;
            case 1810:
                this.locationTracker.requestQueryLteLock(null);
                break;
            case 1811:
                TripleCounter lc = (TripleCounter)msg.obj;
                // The three TripleCounter values are passed in order as the lock parameters.
                this.locationTracker.requestSetLteLock(null, lc.first, lc.second, lc.third);
                break;
            case 1812:
                int emci = msg.arg1;
                this.locationTracker.requestSetEmci(null, emci);
                break;
            case 1813:
                TimestampPair callInfo = (TimestampPair)msg.obj;
                break;
            case 1814:
                this.onIdle();
                break;
            case 1816:
                AsyncResult groupInfo = (AsyncResult)msg.obj;
                // The StatusRecord is read from the userObj of the AsyncResult carried in msg.obj,
                // not from msg.obj itself.
                StatusRecord callInfoWithGroupTag = (StatusRecord)groupInfo.userObj;
                this.locationTracker.requestSetDevieMode(callInfoWithGroupTag.label, callInfoWithGroupTag.value, null);
                break;
            case 1817:
                int mode = msg.arg1;
                if(this.locationTracker != null) {
                    this.locationTracker.requestCfun(mode, null);
                }
                break;
            case 1818:
                this.log2("LTE_REQ_SYS_FOR_TEST_AT_CHANNEL");
                // The caller supplies its own reply Message in obj; arg1 tells it whether the
                // modem version has arrived.
                Message smsMessage = (Message)msg.obj;
                if(this.cpVersionReceived) {
                    smsMessage.arg1 = 1;
                } else {
                    smsMessage.arg1 = 0;
                }

                smsMessage.sendToTarget();
                break;
            case 1819:
                String phoneNum = (String)msg.obj;
                if(this.locationTracker != null) {
                    this.locationTracker.requestSendAtCommand(phoneNum, null);
                }
                break;
            case 1820:
                if(this.locationTracker != null) {
                    this.locationTracker.reportGpsInfo(msg.obj);
                }
                break;
            case 1821:
                if(this.locationTracker != null) {
                    this.locationTracker.setWorkGroupNumber(msg.obj);
                }
                break;
            case 1822:
                if(this.locationTracker != null) {
                    this.locationTracker.requestCheckNewVersion();
                }
                break;
            case 1823:
                if(this.locationTracker != null) {
                    this.locationTracker.modifyUserName3((String)msg.obj);
                }
                break;
            case 1824:
                if(this.locationTracker != null) {
                    // The array must hold at least two strings; 1825 needs three and 1827 needs
                    // one.
                    String[] message3 = (String[])((String[])msg.obj);
                    this.locationTracker.modifyUserPassword(message3[0], message3[1]);
                }
                break;
            case 1825:
                if(this.locationTracker != null) {
                    String[] message2 = (String[])((String[])msg.obj);
                    this.locationTracker.requestQueryGroupMemberInfo(message2[0], message2[1], message2[2]);
                }
                break;
            case 1826:
                if(this.locationTracker != null) {
                    String[] message4 = (String[])((String[])msg.obj);
                    this.locationTracker.sendGbCode(message4[0], message4[1]);
                }
                break;
            case 1827:
                if(this.locationTracker != null) {
                    String[] message1 = (String[])((String[])msg.obj);
                    this.locationTracker.sendEmergAlarm(message1[0]);
                }
        }

    }

    public Location getLocation() {
        return this.gpsLocator.getLocation();
    }

    public PubDefine.CallLog getLteInfo() {
        return this.locationTracker.getInComingCallInfo();
    }

    @Override
    public void setNatSessionInterval(int sessionId) {
        this.locationTracker.setNatSessionInterval(sessionId);
    }

    @Override
    public void handleStateMessage(Message msg) {
        this.log2(" processRequest msg.what=" + EventNames.getEventName(msg.what));
        // Route the request by message code range: call, service state, group, or local handling
        if(msg.what > 1001 && msg.what < 1201) {
            // Call requests reach the call tracker only while the active state id is 0, except
            // 1023, which is always forwarded; others are dropped.
            if(this.getRadioType() == 0 || msg.what == 1023) {
                if(this.dataManager != null) {
                    this.dataManager.handleMessage(msg);
                }
            }
        } else if(msg.what > 1500 && msg.what < 1700) {
            if(this.serviceStateMachine != null) {
                this.serviceStateMachine.handleMessage(msg);
            }
        } else if(msg.what > 3001 && msg.what < 3100) {
            if(this.handler != null) {
                this.handler.handleMessage(msg);
            }
        } else if(msg.what <= 3101 || msg.what >= 3201) {
            this.doHandleMessage(msg);
        }
    }

    @Override
    public void signInLocation(BaiduLocationManager gps) {
        this.log2("signIn location");
        if(this.gpsLocator != null) {
            this.gpsLocator.setPosition(gps);
        }
    }

    public void setLocationEnabled(boolean enable) {
        this.locationTracker.setAttachDone(enable);
    }

    @Override
    public int getRadioType() {
        // The radio type is the id of the state machine's active state; handleStateMessage
        // compares it with 0.
        return this.serviceStateMachine.getActiveState().getStateId();
    }

    @Override
    public void handleTempMessage(Message msg) {
        // Activation stores the reply first, so a state callback arriving during startup can still
        // complete it.
        this.activeMessage = msg;
        this.locationTracker.setPhoneActiveState(true);
        int remoteState = DistanceControl.getDistanceState(this.context);
        this.log2("active(): remoteState  =   " + remoteState);
        // A distance state of 0 or 1 starts the machine in state 3; any other value, for example
        // 2, starts it in state 1.
        if(remoteState != 1 && remoteState != 0) {
            this.serviceStateMachine.startStateMachine2(1);
        } else {
            this.serviceStateMachine.startStateMachine2(3);
        }

    }

    public void setSimState(int simState) {
        if(this.simManager != null) {
            this.simManager.setGroupUpdateState(simState);
        }

    }

    @Override
    public int getSubId() {
        this.log2("mEcmDataState is :" + this.ecmDataState);
        // Always returns 1; ecmDataState is only logged.
        return 1;
    }

    @Override
    public void handleSessionMessage(Message msg) {
        // If already connected, the reply is sent at once. Otherwise it is held and airplane mode
        // is set through AirplaneHelper, and the reply goes out when state 2 is entered.
        this.locationTracker.setPhoneActiveState(false);
        if(this.serviceStateMachine.isConnected()) {
            msg.sendToTarget();
        } else {
            this.deactiveMessage = msg;
            AirplaneHelper.setAirplaneMode2(this.context, 1);
            AirplaneHelper.setAirplaneFlag2(this.context, 1);
            this.log2("deactive(): begin to start airplane mode ");
        }

    }

    @Override
    public boolean isReady() {
        return this.serviceStateMachine.isPttAllowed();
    }

    @Override
    public boolean isBusy() {
        // Busy means the PTT restrict state equals exactly 1.
        return this.serviceStateMachine.getPttRestrictState() == 1;
    }

    @Override
    public int getLastError() {
        return this.serviceStateMachine.getSimState();
    }

    @Override
    public int getDefaultStateCode() {
        return this.dataManager.getCallState();
    }

    @Override
    public Placeholder getCallSession() {
        return this.dataManager.getCurrentCall() != null? this.dataManager.getCurrentCall().getCallSession():null;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        int msgCode = msg.what;
        // msg.obj is cast before the switch, so every message arriving here must carry an
        // AsyncResult or null. The 2007 message sent by the 2303 branch is empty, so its obj is
        // null.
        AsyncResult ar = (AsyncResult)msg.obj;
        switch(msgCode) {
            case 2005:
                ConnectMsg lteMsg = (ConnectMsg)ar.userObj;
                this.log2("EVENT_DATA_CONNECT_STATE_CHANGE: lteMsg.suce = " + lteMsg.success + ",  lteMsg.addr = " + lteMsg.address);
                // Only success equal to 1 counts as connected. Any other value disconnects the
                // call tracker and sends an Event of type 16 on both the temp and ring channels.
                if(lteMsg.success == 1) {
                    this.ecmDataState = 1;
                    this.dataManager.onEcmDataConnect(lteMsg.address);
                } else {
                    this.ecmDataState = 0;
                    this.dataManager.onEcmDataDisconnect();
                    Event e = new Event();
                    e.eventType = 16;
                    this.registry.notifyTemp(new AsyncResult(null, e, null));
                    this.registry.notifyRing(new AsyncResult(null, e, null));
                }
                break;
            case 2006:
                this.log2("EVENT_SERVICE_TEMP_MESSAGE");
                break;
            case 2007:
                this.log2("EVENT_AT_TIMEOUT_TIMEOUT");
                break;
            case 2301:
                this.log2("EVENT_QUERY_LTELC_STATE");
                this.registry.notifyMuted(ar);
                break;
            case 2302:
                this.log2("EVENT_FOR_EMCI_DETAIL");
                this.registry.notifyHandover(ar);
                break;
            case 2303:
                this.log2("LTE_RESP_SYS_FOR_AT_TIMEOUT");
                // Schedules 2007 after 5000 ms; its branch only logs.
                this.sendEmptyMessageDelayed(2007, 5000L);
                break;
            case 2304:
                this.log2("IMEI: " + ar.userObj);
                // The IMEI string is stored under setting key 22.
                GotaSettings.getInstance().setStringSetting(22, (String)ar.userObj);
                break;
            case 2305:
                int[] simState = (int[])ar.userObj;
                // 0 sets READY and any other value sets ABSENT. The broadcast goes out only for 0
                // or 1, and only 1 clears the group info, so a value of 2 sets ABSENT silently.
                if(simState[0] == 0) {
                    SystemProperties.set("ril.lte.sim.state", "READY");
                } else {
                    SystemProperties.set("ril.lte.sim.state", "ABSENT");
                }

                this.log2("No Sim inserted " + simState[0]);
                if(1 == simState[0] || simState[0] == 0) {
                    this.log2("send broadcast to notify status bar");
                    Intent intent = new Intent("android.intent.action.LTEPHONE_NO_SIM");
                    intent.putExtra("android.intent.extra.NO_SIM", simState[0]);
                    this.context.sendBroadcast(intent);
                }

                if(1 == simState[0]) {
                    this.log2("since no lte sim, clear imsi and group info");
                    this.simManager.resetGroupInfo();
                }
                break;
            case 2306:
                this.log2("LTE_RESP_SYS_FOR_PRODTEST");
                int calValue = -1;
                // Reads at least four ints. A tag of 80 at index 0 means index 1 holds the cal
                // value, and a tag of 81 at index 2 means index 3 holds the ft value. A property
                // whose tag does not match is left unchanged.
                int[] u = (int[])((int[])ar.userObj);
                if(u[0] == 80) {
                    calValue = u[1];
                    this.log2("lte prodtest cal is " + calValue);
                    SystemProperties.set("ril.lte.prodtest.cal", String.valueOf(calValue));
                    this.log2("ril lte prod test cal value " + SystemProperties.get("ril.lte.prodtest.cal"));
                }

                if(u[2] == 81) {
                    this.log2("lte prodtest ft is " + u[3]);
                    SystemProperties.set("ril.lte.prodtest.ft", String.valueOf(u[3]));
                    this.log2("ril lte prod test ft value " + SystemProperties.get("ril.lte.prodtest.ft"));
                }
                break;
            case 2307:
                this.log2("LTE CP modem version is " + (String)ar.userObj);
                // The version string is only logged; the flag is what request 1818 reads.
                this.cpVersionReceived = true;
                break;
            case 2308:
                this.log2("user info update response");
                this.registry.notifyRegister(ar);
                break;
            case 2309:
                this.log2("group member info response");
                this.registry.notifyLocation(ar);
                break;
            case 2310:
                this.log2("alarm message response");
                this.registry.notifyData(ar);
        }

    }

    @Override
    public CallHandler getPrivateCall() {
        return this.dataManager.getPrivateCall();
    }

    @Override
    public String getPhoneNumber() {
        return this.dataManager.getEcmIp();
    }

    @Override
    public int getSlotIndex() {
        return this.dataManager.getCallManager().getVideoDevice2();
    }

    @Override
    public int getNetworkType() {
        return this.serviceStateMachine.getServiceState();
    }

    @Override
    public int getSignalLevel() {
        return this.serviceStateMachine.getRegState();
    }

    @Override
    public int getRetryCount() {
        return this.serviceStateMachine.getFallbackState();
    }

    @Override
    public int getMaxRetries() {
        return this.serviceStateMachine.getAttachState();
    }

    @Override
    public boolean isRegistered() {
        return this.dataManager.isCallManagerReady();
    }

    @Override
    public boolean isSessionActive() {
        return false;
    }

    /**
     * Releases in order: the RIL, the GPS listener, the current call, then the group handler's
     * queue and looper. Finally the group update state is set to 1, the same value
     * getProtocolVersion returns when there is no group manager.
     */
    @Override
    public void dispose() {
        this.log2("dispose");
        this.locationTracker.dispose();
        this.gpsLocator.unregisterStatusListener();
        this.dataManager.endCall(null);
        this.handler.removeCallbacksAndMessages(null);
        if(this.handler.getLooper() != null) {
            this.handler.getLooper().quit();
        }

        this.simManager.setGroupUpdateState(1);
    }

    @Override
    public void cancelRegisterTimer() {
        this.locationTracker.cancelRegisterTimer();
    }

    @Override
    public void signIn() {
        this.log2("signIn");
        if(this.gpsLocator != null) {
            this.gpsLocator.restoreReport();
        }

    }

    @Override
    public boolean isSignedIn() {
        return this.locationTracker.isRegisterOk();
    }

    @Override
    public int getProtocolVersion() {
        // Falls back to 1 when the group manager is absent.
        return this.simManager != null?this.simManager.getGroupUpdateState():1;
    }

    public void resumeLocation() {
        this.locationTracker.doSetPreWorkGroup();
    }

    public int getLocationState() {
        return this.locationTracker.getGroupUpdateType();
    }

    public boolean isLocationReady() {
        return this.locationTracker.isUpgrading();
    }

    /**
     * Implemented by the anonymous callback given to LteSipRil in the constructor. It carries the
     * enable flag, the location type and the reporting interval used to build the GPS request.
     */
    public interface LocationCallback {
        void onLocationChanged(boolean enabled, int locationType, int interval);
    }
}
