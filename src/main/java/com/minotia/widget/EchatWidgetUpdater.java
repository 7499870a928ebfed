/*
 * Keeps one shared instance that listens for call-state, temporary-message and registration
 * callbacks, and redraws the home-screen widget after each one. The call-state callbacks store an
 * int in callState and a start time. Every redraw runs on a new background thread through the
 * synchronized updateWidgetViews. That method builds a fresh RemoteViews and chooses between the
 * group layout and the call layout, using registration, the current call record from
 * MinotiaApp.getGotaSystem() and callState. On isGh820() devices the group layout also shows the
 * call states, and a frame-animation thread may start that asks for another redraw through
 * uiHandler when it ends. stopWidgetService sets the static disconnecting flag so that one redraw
 * shows the signed-out view before the service is stopped.
 */
package com.minotia.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.minotia.LoginActivity;
import com.minotia.MinotiaApp;
import com.minotia.R;
import com.minotia.RegistController;
import com.minotia.common.CallHelper;
import com.minotia.main.call.CallController2;
import com.minotia.main.call.CallListeners;
import com.minotia.main.message.ActivityMessages;
import com.cyvolio.model.CallRecord2;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.GroupContact;
import com.cyvolio.model.GroupInfo;
import com.cyvolio.model.PubDefine;
import com.cyvolio.minotia.dataprovider.ContactsDao;
import com.cyvolio.minotia.dataprovider.GroupDataProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The Class EchatWidgetUpdater.
 */
public class EchatWidgetUpdater
		implements RegistController.AttachCallback, CallListeners.StateListener, CallListeners.TempMsgListener {

	/** The Constant TAG. */
	private static final String TAG = "EchatAppWidgetContext";

	/** The instance. */
	private static volatile EchatWidgetUpdater instance;

	/** The widget component. */
	private ComponentName widgetComponent;

	/** The app context. */
	private Context context;

	/**
	 * Looks up group names by call number for the widget titles, in both the call layout and the
	 * group layout.
	 */
	private GroupDataProvider groupProvider;

	/**
	 * Used only by showCallLayout, to turn the speaking number into a contact name.
	 */
	private ContactsDao contactProvider;

	/** The call_state. */
	private int callState;

	/** The is high prio group call. */
	boolean highPrioGroupCall;

	/** Whether the call is received rather than sent. */
	boolean receiving;

	/** The is group call. */
	boolean groupCall;

	/** The is private call. */
	boolean privateCall;

	/** The is duplex call. */
	boolean duplexCall;

	/** The special call flag. */
	boolean specialCall;

	/** Set while the widget service is being stopped. */
	private static boolean disconnecting = false;

	/** The waiting_anim enabled. */
	private boolean waitingAnimEnabled = true;

	/** The ring_anim enabled. */
	private boolean ringAnimEnabled = true;

	/** The calltime. */
	private long callStartTime;

	/** The Constant MSG_WORKGROUP. */
	private final static int MSG_WORKGROUP = 1;

	/** The uiHandler. */
	private Handler uiHandler = new Handler() {
		// The no-argument Handler binds to the Looper of the thread that builds the singleton, so
		// that thread must have one. Messages come from the end of the animation threads and from
		// the handler given to registerGroupInfo.
		public void handleMessage(Message msg) {
			// Any other message code is ignored; MSG_WORKGROUP starts a full redraw on a new
			// thread, not on the handler's thread.
			if (msg.what == MSG_WORKGROUP) {
				updateWidget(context, AppWidgetManager.getInstance(context));
			}
		}
	};

	/** The call helper. */
	private CallHelper settings;

	/**
	 * Instantiates a new echat widget updater.
	 */
	private EchatWidgetUpdater() {
		// This is only the starting context; each redraw replaces it with the context passed to
		// updateWidgetViews.
		context = MinotiaApp.getGlobalContext();
		groupProvider = new GroupDataProvider(context);
		contactProvider = new ContactsDao(context);
		// The flag is static, so it is reset here; otherwise a new instance would start by
		// reporting unregistered. The fields are set before the listeners are added: a new state
		// listener is notified at once, and the redraw it starts reads them on its own thread.
		disconnecting = false;
		// Every push goes to this provider component, so all placed instances of the widget get
		// the same views.
		widgetComponent = new ComponentName(context, EchatAppWidgetProvider.class);
		settings = new CallHelper(context);
		CallController2.getInstance().addStateListener(this);
		CallController2.getInstance().addTempMsgListener(this);
		RegistController.getInstance().addCallback(this);
		// The service is started after the three callbacks are in place; the group layout later
		// asks its instance for the selected group name.
		context.startService(new Intent(context, EchatAppWidgetService.class));
	}

	/**
	 * Gets the drawable id.
	 *
	 * @param name
	 *            the name
	 * @param index
	 *            the index
	 * @return the drawable id
	 */
	private int getDrawableId(String name, int index) {
		// Builds a resource name from prefix and index and resolves it at run time: "color_ring_"
		// with 5 gives "color_ring_5". getIdentifier returns 0 when no drawable has that name.
		return context.getResources().getIdentifier(name + index, "drawable", context.getPackageName());

	}

	/**
	 * Gets the single instance of EchatWidgetUpdater.
	 *
	 * @return single instance of EchatWidgetUpdater
	 */
	public static EchatWidgetUpdater getInstance() {
		// Double-checked locking on the volatile field. The outer test skips the lock once the
		// instance exists; the inner test stops two racing threads from both running the
		// constructor.
		if (instance == null)
			synchronized (EchatWidgetUpdater.class) {
				if (instance == null)
					instance = new EchatWidgetUpdater();
			}
		return instance;
	}

	/**
	 * Gets the string.
	 *
	 * @param id
	 *            the id
	 * @return the string
	 */
	private CharSequence getString(int id) {
		// Context.getString returns a String, which is why the casts in formatDate succeed.
		return context.getString(id);
	}

	/**
	 * Format date.
	 *
	 * @param now
	 *            the now
	 * @return the char sequence
	 */
	private CharSequence formatDate(Date now) {
		// the format of 820 is different
		String formatStr;
		// The pattern comes from resources and differs on isGh820() devices, so the date layout
		// can be changed without touching code.
		if (DeviceInfo.getInstance().isGh820()) {
			formatStr = (String) getString(R.string.widget_date_format_820);
		} else {
			formatStr = (String) getString(R.string.widget_date_format);
		}
		if (context != null) {
			// Formats with the locale of the current app configuration, so month and day names
			// follow the device language.
			Locale current = context.getApplicationContext().getResources().getConfiguration().locale;
			return new SimpleDateFormat(formatStr, current).format(now);
		} else {
			return new SimpleDateFormat(formatStr).format(now);
		}
	}

	/**
	 * Show default layout.
	 *
	 * @param views
	 *            the views
	 */
	private void showDefaultLayout(RemoteViews views) {
		// Used on isGh820() devices, which always show the group layout whatever the registration
		// or call state.
		hideCallLayout(views);
		showGroupLayout(views);
	}

	/**
	 * Sets the broadcast click.
	 *
	 * @param views
	 *            the views
	 * @param viewId
	 *            the view id
	 * @param reqCode
	 *            the req code
	 * @param action
	 *            the action
	 */
	private void setBroadcastClick(RemoteViews views, int viewId, int reqCode, String action) {
		Intent intent = new Intent(action);
		// Flags 0 with a fixed request code per button. A PendingIntent is matched by request code
		// and intent, so repeated redraws reuse the same one. The two hang-up buttons share code 6
		// and one action, so they get the same PendingIntent.
		views.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(context, reqCode, intent, 0));
	}

	/**
	 * Start animation.
	 *
	 * @param views
	 *            the views
	 * @param manager
	 *            the manager
	 * @param string
	 *            the string
	 * @param animationId
	 *            the animation id
	 */
	private void startAnimation(RemoteViews views, AppWidgetManager manager, String string, int animationId) {
		// A new thread is started on every call; nothing here keeps or stops earlier animation
		// threads.
		AnimationThread thread;
		thread = new AnimationThread(views, manager, animationId);
		thread.setName(string);
		thread.start();
	}

	/**
	 * The Class AnimationThread.
	 */
	private class AnimationThread extends Thread {

		/** The manager. */
		AppWidgetManager manager;

		/** The views. */
		RemoteViews views;

		/** The animation type. */
		int animationType;

		/**
		 * Instantiates a new animation thread.
		 *
		 * @param views
		 *            the views
		 * @param manager
		 *            the manager
		 * @param i
		 *            the animation type
		 */
		AnimationThread(RemoteViews views, AppWidgetManager manager, int i) {
			// The thread keeps the same RemoteViews that was just pushed and changes one image on
			// it per frame. Each frame therefore re-sends the full layout with the new image.
			this.manager = manager;
			this.views = views;
			animationType = i;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// Types 0 to 5 match the names given in updateWidgetViews. Each frame is drawn only
			// while the state that started the animation still holds. Once the state changes, the
			// remaining iterations skip both the draw and the 200 ms sleep, so the loop ends
			// almost at once.
			super.run();
			if (animationType == 0) {
				// Cleared before the frames so that redraws during these 20 frames (about 4 s) do
				// not start a second waiting animation. If the state has changed by the end, the
				// flag stays false until a later redraw sets it back to true.
				waitingAnimEnabled = false;
				for (int i = 0; i < 20; i++) {
					if (isWaiting()) {
						int id = getDrawableId("waiting_animation_", i + 1);
						views.setImageViewResource(R.id.ring_call_bg, id);
						manager.updateAppWidget(widgetComponent, views);
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (isWaiting()) {
					waitingAnimEnabled = true;
					// Still waiting, so the flag is restored and a redraw is requested; that
					// redraw starts the next 4-second cycle. The animation repeats this way, not
					// through a loop.
					uiHandler.sendEmptyMessage(MSG_WORKGROUP);
				}
			} else if (animationType == 1) {
				// Same scheme as type 0, with 16 ring frames of 200 ms (about 3.2 s) while
				// connecting. Only the no-state branch of showGroupLayout sets this flag back to
				// true if the call moves on before the end.
				ringAnimEnabled = false;
				for (int i = 0; i < 16; i++) {
					if (isConnecting()) {
						int id = getDrawableId("color_ring_", i + 1);
						views.setImageViewResource(R.id.ring_call_bg, id);
						manager.updateAppWidget(widgetComponent, views);
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (isConnecting()) {
					ringAnimEnabled = true;
					uiHandler.sendEmptyMessage(MSG_WORKGROUP);
				}
			} else if (animationType == 2) {
				// Group listening uses 5 frames, about 1 s per cycle, on call_status_icon instead
				// of ring_call_bg. There is no enable flag, so each redraw in this state may start
				// another thread.
				for (int i = 0; i < 5; i++) {
					if (isListening()) {
						int id = getDrawableId("group_call_in_", i + 1);
						views.setImageViewResource(R.id.call_status_icon, id);
						manager.updateAppWidget(widgetComponent, views);
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (isListening()) {
					// Still listening, so a redraw is requested, which starts the next cycle.
					uiHandler.sendEmptyMessage(MSG_WORKGROUP);
				}
			} else if (animationType == 3) {
				// Group speaking: the same 5-frame cycle with the outgoing drawables, repeated
				// while isSpeaking() stays true.
				for (int i = 0; i < 5; i++) {
					if (isSpeaking()) {
						int id = getDrawableId("group_call_out_", i + 1);
						views.setImageViewResource(R.id.call_status_icon, id);
						manager.updateAppWidget(widgetComponent, views);
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (isSpeaking()) {
					uiHandler.sendEmptyMessage(MSG_WORKGROUP);
				}
			} else if (animationType == 4) {
				// Single-call listening: the same listening check as type 2, with the
				// "sigal_call_in_" frames.
				for (int i = 0; i < 5; i++) {
					if (isListening()) {
						int id = getDrawableId("sigal_call_in_", i + 1);
						views.setImageViewResource(R.id.call_status_icon, id);
						manager.updateAppWidget(widgetComponent, views);
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (isListening()) {
					uiHandler.sendEmptyMessage(MSG_WORKGROUP);
				}
			} else if (animationType == 5) {
				// Single-call speaking: the same speaking check as type 3, with the
				// "sigal_call_out_" frames.
				for (int i = 0; i < 5; i++) {
					if (isSpeaking()) {
						int id = getDrawableId("sigal_call_out_", i + 1);
						views.setImageViewResource(R.id.call_status_icon, id);
						manager.updateAppWidget(widgetComponent, views);
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (isSpeaking()) {
					uiHandler.sendEmptyMessage(MSG_WORKGROUP);
				}
			}

		}

	}

	/**
	 * Show call layout.
	 *
	 * @param views
	 *            the views
	 * @param callInfo
	 *            the call info
	 */
	private void showCallLayout(RemoteViews views, CallRecord2 callInfo) {

		// Called only after hideGroupLayout. It fills the title, the state board and the message
		// button from the call record and the flags set in updateWidgetViews.
		logDebug("showCallLayout");
		views.setViewVisibility(R.id.call_title, View.VISIBLE);
		views.setViewVisibility(R.id.call_state_board, View.VISIBLE);
		views.setViewVisibility(R.id.call_time, View.VISIBLE);
		logDebug(
				"eChat--callInfo.mCallMode " + callInfo.callMode + ",callInfo.mSpeakName " + callInfo.speakName
						+ ",callInfo.mSpeakNum " + callInfo.speakNum + ",callInfo.mCallNum "
						+ callInfo.callNum);
		String speaker = null;
		String speakNumber = null;
		GroupInfo grpInfo = null;
		// For active or unsaved-group calls the number shown is the current talker; for all other
		// calls it is the called number.
		if (settings.isActiveCall(callInfo) || settings.isUnsavedGroup(callInfo)) {
			speakNumber = callInfo.speakNum;
		} else {
			speakNumber = callInfo.callNum;
		}
		// The speaker name comes from the first available source: the contact name for that
		// number, then the record's speakName, then callNum. For an unknown number with an empty
		// speakName, the widget shows callNum.
		grpInfo = contactProvider.findPersonByNumber(speakNumber);
		if (grpInfo != null) {
			speaker = grpInfo.getName();
		} else if (!TextUtils.isEmpty(callInfo.speakName)) {
			speaker = callInfo.speakName;
		} else {
			speaker = callInfo.callNum;
		}

		logDebug("speaker: " + speaker);
		// Only the first true flag, in this order, sets the title and the call-type icon. If none
		// is true, both keep their layout defaults, because the RemoteViews is new on every
		// redraw.
		if (highPrioGroupCall) {
			String highPrioGrpName = groupProvider.getGroupName(callInfo.callNum, 1);
			logDebug("xl--highPrioGrpName :" + highPrioGrpName);
			if (highPrioGrpName != null) {
				views.setTextViewText(R.id.tv_group_name_title, highPrioGrpName);
			} else {
				// A high-priority call whose number has no group name is titled with the
				// temp_group string.
				views.setTextViewText(R.id.tv_group_name_title, getString(R.string.temp_group));
			}
			views.setImageViewResource(R.id.call_type, (receiving ? R.drawable.group_call_receive
					: R.drawable.group_call_send));
		} else if (groupCall) {
			GroupContact grpInfo2 = groupProvider.getGroupByNumber(callInfo.callNum);
			// With no group found for the number, the title is left at its layout default while
			// the group icon is still set.
			if (grpInfo2 != null) {
				logDebug("isGroupCall:" + grpInfo2.getName());
				views.setTextViewText(R.id.tv_group_name_title, grpInfo2.getName());
			}
			views.setImageViewResource(R.id.call_type, (receiving ? R.drawable.group_call_receive
					: R.drawable.group_call_send));
		} else if (privateCall) {
			logDebug("isPrivateCall:" + speaker);
			views.setTextViewText(R.id.tv_group_name_title, speaker);
			views.setImageViewResource(R.id.call_type, receiving ? R.drawable.single_call_receive
					: R.drawable.single_call_send);
		} else if (duplexCall) {
			logDebug("isDuplexCall:" + speaker);
			views.setTextViewText(R.id.tv_group_name_title, speaker);
			views.setImageViewResource(R.id.call_type, receiving ? R.drawable.all_duplex_call_receive
					: R.drawable.all_duplex_call_send);
		}

		// callState holds one value, so at most one of these branches runs. state 0 never reaches
		// here, because updateWidgetViews sends it to the group layout.
		if (isFloorIdle()) {
			logDebug("isFloorIdle");
			views.setViewVisibility(R.id.call_time, View.GONE);
			views.setImageViewResource(R.id.iv_call_state, R.drawable.leisure_3);
			views.setImageViewResource(R.id.iv_call_state2, R.drawable.leisure_icon);
			views.setTextViewText(R.id.tv_speaker, getString(R.string.pttcall_idle));
		} else if (isConnecting()) {
			logDebug("isConnect");
			// The base is an elapsedRealtime value, the same time base Chronometer counts from.
			// The timer therefore shows the time since the callback that last reset callStartTime.
			views.setChronometer(R.id.call_time, callStartTime, null, true);
			views.setImageViewResource(R.id.iv_call_state, R.drawable.spesk_1);
			views.setImageViewResource(R.id.iv_call_state2, R.drawable.speak_icon);
			// A connecting call that is not duplex leaves tv_speaker at its layout text.
			if (duplexCall) {
				logDebug("DuplexCall isConnect...");
				views.setTextViewText(R.id.tv_speaker, getString(R.string.duplex_calling));
			}
		} else if (isSpeaking()) {
			logDebug("isSpeaking");
			views.setChronometer(R.id.call_time, callStartTime, null, true);
			views.setImageViewResource(R.id.iv_call_state, R.drawable.spesk_1);
			views.setImageViewResource(R.id.iv_call_state2, R.drawable.speak_icon);

			if (privateCall) {
				logDebug("PrivateCall isSpeaking");
				views.setTextViewText(R.id.tv_speaker, getString(R.string.pttcall_speak));
			} else {
				views.setTextViewText(R.id.tv_speaker, (CharSequence) getString(R.string.widget_speaker_self));
			}
		} else if (isListening()) {
			logDebug("isListening");
			views.setChronometer(R.id.call_time, callStartTime, null, true);
			views.setImageViewResource(R.id.iv_call_state, R.drawable.leisure_3);
			views.setImageViewResource(R.id.iv_call_state2, R.drawable.listen_icon);
			if (privateCall) {
				logDebug("PrivateCall isListening");
				views.setTextViewText(R.id.tv_speaker, getString(R.string.pttcall_listen));
			} else {
				views.setTextViewText(R.id.tv_speaker, (CharSequence) speaker);
			}
		} else if (isWaiting()) {
			logDebug("isWaiting");
			views.setChronometer(R.id.call_time, callStartTime, null, true);
			// While waiting, the call-type icon set above is replaced by a wait icon: duplex
			// first, then private, otherwise the group one.
			views.setImageViewResource(R.id.call_type,
					duplexCall ? R.drawable.all_duplex_call_wait
							: (privateCall ? R.drawable.single_call_wait : R.drawable.group_call_wait));
			views.setTextViewText(R.id.tv_speaker, getString(R.string.connectings));
		}
		// The message button opens ActivityMessages for the called number. user_type is added only
		// when that number is a known contact.
		Intent msgIntent = new Intent(context, ActivityMessages.class);
		if (settings.hasContact(callInfo.callNum)) {
			msgIntent.putExtra("user_type", 1);
		}
		msgIntent.putExtra("number_type", getNumberType(callInfo));
		msgIntent.putExtra("number", callInfo.callNum);
		views.setOnClickPendingIntent(R.id.iv_dropdown,
				PendingIntent.getActivity(this.context, 0, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Log debug.
	 *
	 * @param info
	 *            the info
	 */
	private void logDebug(String info) {
		Log.d(TAG, info);
	}

	/**
	 * Update widget views.
	 *
	 * @param context
	 *            the context
	 * @param manager
	 *            the manager
	 */
	private synchronized void updateWidgetViews(Context context, AppWidgetManager manager) {
		// Synchronized, so redraws from several update threads run one at a time. Each one reads
		// callState and the call record when it runs, not when its event fired.
		this.context = context;
		// Taken at the start so the flag is cleared only by a redraw that already saw it set. If
		// stopWidgetService sets it during this redraw, the next redraw still reports
		// unregistered.
		boolean wasDisconnecting = disconnecting;
		int id = com.minotia.R.layout.widget_echat;
		// A fresh RemoteViews starts from the layout XML each time. Any visibility or text not set
		// on this pass therefore reverts to the layout default.
		RemoteViews views = new RemoteViews(context.getPackageName(), id);
		// Each button gets its own request code, 0 to 6, and action string, which the widget
		// receives as broadcasts.
		setBroadcastClick(views, R.id.btn_previous, 0,
				"com.minotia.widget.EchatAppWidgetContext.PREVIOUS");
		setBroadcastClick(views, R.id.btn_next, 1, "com.minotia.widget.EchatAppWidgetContext.NEXT");
		setBroadcastClick(views, R.id.btn_group, 2, "com.minotia.widget.EchatAppWidgetContext.GROUP");
		setBroadcastClick(views, R.id.btn_msg, 3, "com.minotia.widget.EchatAppWidgetContext.MSG");
		setBroadcastClick(views, R.id.btn_video_push, 4,
				"com.minotia.widget.EchatAppWidgetContext.VIDEO_PUSH");
		setBroadcastClick(views, R.id.connect_answer, 5,
				"com.minotia.widget.EchatAppWidgetContext.DULPEX_ANSWER");
		setBroadcastClick(views, R.id.connect_hangup, 6,
				"com.minotia.widget.EchatAppWidgetContext.DULPEX_HANGUP");
		setBroadcastClick(views, R.id.connected_hangup, 6,
				"com.minotia.widget.EchatAppWidgetContext.DULPEX_HANGUP");

		PendingIntent mainPendIntent = null;

		// On these three device types the main area opens a system settings activity; on all
		// others it opens LoginActivity.
		if (DeviceInfo.getInstance().isGh900() || DeviceInfo.getInstance().isBnat68()
				|| DeviceInfo.getInstance().isGh820()) {
			// on these devices the main view opens ModeSwitchActivity
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.ModeSwitchActivity"));
			mainPendIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			Intent mainIntent = new Intent(context, LoginActivity.class);
			mainPendIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		}
		views.setOnClickPendingIntent(R.id.fl_main, mainPendIntent);

		views.setTextViewText(R.id.tv_brand, getBrandName());
		// The bottom bar appears only when isXinjiang() is true, or isBeijing() is true without
		// isGh820(). This is the same test that picks the brand string in getBrandName.
		if (!DeviceInfo.getInstance().isXinjiang()
				&& !(DeviceInfo.getInstance().isBeijing() && !DeviceInfo.getInstance().isGh820())) {
			views.setViewVisibility(R.id.fl_widget_bottom, View.GONE);
			views.setViewVisibility(R.id.btn_previous, View.GONE);
			views.setViewVisibility(R.id.btn_next, View.GONE);
		} else {
			views.setViewVisibility(R.id.fl_widget_bottom, View.VISIBLE);
		}
		// These fields are read by showCallLayout, by showGroupLayout and by the animation choice
		// below, so they must be set before any of them. Each field takes the CallHelper predicate
		// named on its line.
		CallRecord2 ci = getCurrentCallInfo();
		highPrioGroupCall = settings.isGroupCall(ci);
		receiving = settings.isUrgentCall(ci);
		groupCall = settings.isActiveCall(ci);
		privateCall = settings.isIdleCall(ci);
		duplexCall = settings.isPrivateCall(ci);
		specialCall = settings.isUnsavedGroup(ci);

		// isGh820() devices skip the registration and call-state choice here; showGroupLayout
		// makes its own registration check and shows the call states itself.
		if (DeviceInfo.getInstance().isGh820()) {
			showDefaultLayout(views);
			views.setTextColor(R.id.tv_workgroup, context.getResources().getColor(R.color.color_0EA280));
			views.setImageViewResource(R.id.widget_icon, R.drawable.echat_icon_820);
		} else {
			if (isRegistered()) {
				logDebug("registered");
				logDebug("callInfo " + ci);
				logDebug("callState " + callState);
				if (ci == null) {
					logDebug("callInfo is null");
					hideCallLayout(views);
					showGroupLayout(views);
				} else if (isDefault()) {
					logDebug("isDefault");
					hideCallLayout(views);
					showGroupLayout(views);
				} else if ((settings.isActiveCall(ci) || settings.isGroupCall(ci))
						&& isFloorIdle()) {
					logDebug("(isGroupCall or isTempGroupCall) and isFloorIdle");
					hideCallLayout(views);
					showGroupLayout(views);
				} else {
					logDebug("is not group/temp group call or is not floor idle");
					hideGroupLayout(views);
					showCallLayout(views, ci);
				}
			} else {
				logDebug("unregistered ");
				hideCallLayout(views);
				showGroupLayout(views);
			}

		}
		// The views are pushed before the flag is cleared, so the signed-out view reaches the
		// screen first.
		manager.updateAppWidget(widgetComponent, views);
		if (wasDisconnecting) {
			disconnecting = false;
		}

		// At most one animation starts per redraw, chosen by the first matching state and call
		// flag. The waiting and ring animations also need their enable flags, so one running cycle
		// does not start another.
		if (DeviceInfo.getInstance().isGh820()) {
			if (isWaiting() && duplexCall && waitingAnimEnabled) {
				startAnimation(views, manager, "WaitingAnim", 0);
			} else if (isConnecting() && duplexCall && ringAnimEnabled) {
				startAnimation(views, manager, "RingAnim", 1);
			} else if (isListening() && groupCall) {
				startAnimation(views, manager, "ListenAnimGroup", 2);
			} else if (isSpeaking() && groupCall) {
				startAnimation(views, manager, "SpeakAnimGroup", 3);
			} else if (isListening() && privateCall) {
				startAnimation(views, manager, "ListenAnimSigal", 4);
			} else if (isSpeaking() && privateCall) {
				startAnimation(views, manager, "SpeakAnimSigal", 5);
			}
		}
	}

	/**
	 * Hide group layout.
	 *
	 * @param views
	 *            the views
	 */
	private void hideGroupLayout(RemoteViews views) {
		// Hides both title variants and the info board, so it works for either device layout.
		logDebug("hideCallLayout");
		views.setViewVisibility(R.id.group_title, View.GONE);
		views.setViewVisibility(R.id.group_title_820, View.GONE);
		views.setViewVisibility(R.id.group_info_board, View.GONE);
	}

	/**
	 * Gets the number type.
	 *
	 * @param callInfo
	 *            the call info
	 * @return the number type
	 */
	private int getNumberType(CallRecord2 callInfo) {
		// Example: an active-group record that is also a self call gives 3, other active or
		// unsaved-group records give 1, and every other record gives 2. The value goes into the
		// number_type extra.
		if ((settings.isActiveCall(callInfo)) || (settings.isUnsavedGroup(callInfo))) {
			if (settings.isSelfCall(callInfo)) {
				return 3;
			}
			return 1;
		}
		return 2;
	}

	/**
	 * Show group layout.
	 *
	 * @param views
	 *            the views
	 */
	private void showGroupLayout(RemoteViews views) {
		// Sets up the group title for the device type, then either the work-group area when
		// registered or the sign-in area when not.
		logDebug("showGroupLayout");
		if (DeviceInfo.getInstance().isGh820()) {
			views.setViewVisibility(R.id.group_title_820, View.VISIBLE);
			views.setTextViewText(R.id.tv_date_820, formatDate(new Date()));
			views.setViewVisibility(R.id.tv_brand_820, View.VISIBLE);
			views.setViewVisibility(R.id.tv_date_820, View.VISIBLE);
			views.setViewVisibility(R.id.person_icon, View.GONE);
			views.setViewVisibility(R.id.presion_name, View.GONE);
		} else {
			views.setViewVisibility(R.id.group_title, View.VISIBLE);
			views.setTextViewText(R.id.tv_date, formatDate(new Date()));
		}
		views.setViewVisibility(R.id.group_info_board, View.VISIBLE);
		if (isRegistered()) {
			views.setViewVisibility(R.id.ll_workgroup, View.VISIBLE);
			views.setViewVisibility(R.id.ll_signin, View.GONE);
			views.setViewVisibility(R.id.tv_workgroup, View.VISIBLE);

			// On these devices the work-group area opens LoginActivity. The main area opens
			// settings, as set in updateWidgetViews.
			if (DeviceInfo.getInstance().isGh900() || DeviceInfo.getInstance().isBnat68()
					|| DeviceInfo.getInstance().isGh820()) {
				Intent mainIntent = new Intent(context, LoginActivity.class);
				PendingIntent mainPendIntent = PendingIntent.getActivity(context, 0, mainIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.ll_workgroup, mainPendIntent);

			}

			// The static flag starts as true. When it is false, one redraw shows the group
			// selected in the service and sets it back to true, and later redraws go back to the
			// call-based names below.
			if (!workGroupInfoRead) {
				workGroupInfoRead = true;
				String priorityName = EchatAppWidgetService.getInstance().getSelectedGroupName();
				logDebug("xl--workgroup for volume up/down " + priorityName);
				if (!TextUtils.isEmpty(priorityName)) {
					views.setTextViewText(R.id.tv_workgroup_name, priorityName);

				} else {
					views.setTextViewText(R.id.tv_workgroup_name, getString(R.string.no_group_info));
				}
				// INVISIBLE hides the label but keeps its space in the layout.
				views.setViewVisibility(R.id.tv_workgroup, View.INVISIBLE);
			} else {
				CallRecord2 callInfo = getCurrentCallInfo();
				String speaker = null;
				// The name falls back from speakName to speakNum to callNum. With no record,
				// speaker stays null.
				if (callInfo != null) {
					if (!TextUtils.isEmpty(callInfo.speakName)) {
						speaker = callInfo.speakName;
					} else if (!TextUtils.isEmpty(callInfo.speakNum)) {
						speaker = callInfo.speakNum;
					}
					if (TextUtils.isEmpty(speaker)) {
						speaker = callInfo.callNum;
					}
				}

				// These checks call the CallHelper predicates on the record directly.
				// updateWidgetViews computes the same predicates into the highPrioGroupCall and
				// groupCall fields.
				if (settings.isGroupCall(callInfo)) {
					String highPrioGrpName = groupProvider.getGroupName(callInfo.callNum, 1);
					logDebug("highPrioGrpName :" + highPrioGrpName);
					if (highPrioGrpName != null) {
						views.setTextViewText(R.id.tv_workgroup_name, highPrioGrpName);
					} else {
						views.setTextViewText(R.id.tv_workgroup_name, getString(R.string.temp_group));
					}

				} else if (settings.isActiveCall(callInfo)) {
					GroupContact grpInfo = groupProvider.getGroupByNumber(callInfo.callNum);
					if (grpInfo != null) {
						logDebug("isGroupCall :" + grpInfo.getName());
						views.setTextViewText(R.id.tv_workgroup_name, grpInfo.getName());

					}
				} else {
					if (callInfo != null) {
						logDebug("call info speaker :" + speaker);
						views.setTextViewText(R.id.tv_workgroup_name, speaker);
					} else {
						// With no current call, the name of the first fast-call contact is shown,
						// or no_group_info if there is none.
						PubDefine.ContactBase pg = groupProvider.getFirstFastCall();

						logDebug("xl--workgroup " + pg);
						if (pg != null) {
							views.setTextViewText(R.id.tv_workgroup_name, pg.getName());
						} else {
							views.setTextViewText(R.id.tv_workgroup_name, getString(R.string.no_group_info));
						}
						views.setViewVisibility(R.id.tv_workgroup, View.INVISIBLE);
					}
				}


				// On isGh820() devices the name is set again from the call flags, with the same
				// precedence as showCallLayout. The view then shows every call state, because this
				// layout replaces the call layout on these devices.
				if (DeviceInfo.getInstance().isGh820()) {
					views.setViewVisibility(R.id.tv_workgroup, View.VISIBLE);
					views.setTextViewText(R.id.tv_workgroup, getString(R.string.widget_work_group));

					if (highPrioGroupCall) {
						String highPrioGrpName = groupProvider.getGroupName(callInfo.callNum, 1);
						logDebug("xl--highPrioGrpName :" + highPrioGrpName);
						if (highPrioGrpName != null) {
							views.setTextViewText(R.id.tv_workgroup_name, highPrioGrpName);
						} else {
							views.setTextViewText(R.id.tv_workgroup_name, getString(R.string.temp_group));
						}
					} else if (groupCall) {
						GroupContact grpInfo2 = groupProvider.getGroupByNumber(callInfo.callNum);
						if (grpInfo2 != null) {
							logDebug("isGroupCall:" + grpInfo2.getName());
							views.setTextViewText(R.id.tv_workgroup_name, grpInfo2.getName());
						}
					} else if (privateCall) {
						logDebug("isPrivateCall:" + speaker);
						views.setTextViewText(R.id.tv_workgroup_name, speaker);
					} else if (duplexCall) {
						logDebug("isDuplexCall:" + speaker);
						views.setTextViewText(R.id.tv_workgroup_name, speaker);
					}

					// The bottom panes are reset first; the connecting and waiting branches below
					// turn them on as needed.
					views.setViewVisibility(R.id.fl_connecting_bottom, View.GONE);
					views.setViewVisibility(R.id.fl_waiting_bottom, View.GONE);
					views.setViewVisibility(R.id.group_info_board_notdux, View.VISIBLE);
					views.setViewVisibility(R.id.group_info_board_dux, View.GONE);

					if (isFloorIdle()) {
						logDebug("isFloorIdle");
						if (groupCall) {
							views.setImageViewResource(R.id.call_status_icon, R.drawable.group_call_wait);
						} else {
							views.setImageViewResource(R.id.call_status_icon, R.drawable.sigal_call_wait);
						}
						views.setViewVisibility(R.id.widget_icon, View.GONE);
						views.setViewVisibility(R.id.call_status_icon, View.VISIBLE);
						views.setTextViewText(R.id.tv_workgroup, getString(R.string.pttcall_idle));
						views.setViewVisibility(R.id.iv_dropdown_group, View.VISIBLE);
						views.setImageViewResource(R.id.ring_call_bg, R.drawable.ring_call);

					} else if (isConnecting()) {
						logDebug("isConnect");
						if (duplexCall) {
							// Entering the connecting state enables the waiting animation again,
							// so a later waiting state can animate even if an earlier cycle left
							// the flag false.
							waitingAnimEnabled = true;
							views.setViewVisibility(R.id.person_icon, View.VISIBLE);
							views.setViewVisibility(R.id.presion_name, View.VISIBLE);
							views.setViewVisibility(R.id.tv_brand_820, View.GONE);
							views.setViewVisibility(R.id.tv_date_820, View.GONE);

							views.setTextViewText(R.id.presion_name, speaker);
							views.setViewVisibility(R.id.fl_connecting_bottom, View.VISIBLE);
							views.setTextViewText(R.id.tv_workgroup, getString(R.string.duplex_calling));
							views.setChronometer(R.id.time_show, callStartTime, null, true);
							views.setViewVisibility(R.id.group_info_board_notdux, View.GONE);
							views.setViewVisibility(R.id.group_info_board_dux, View.VISIBLE);

						} else {
							if (groupCall) {
								views.setImageViewResource(R.id.call_status_icon, R.drawable.group_call_wait);
							} else {
								views.setImageViewResource(R.id.call_status_icon, R.drawable.sigal_call_wait);
							}
							views.setViewVisibility(R.id.widget_icon, View.GONE);
							views.setViewVisibility(R.id.call_status_icon, View.VISIBLE);
							views.setTextViewText(R.id.tv_workgroup, getString(R.string.connectings));
							views.setViewVisibility(R.id.iv_dropdown_group, View.VISIBLE);
							views.setImageViewResource(R.id.ring_call_bg, R.drawable.ring_call);
						}

					} else if (isSpeaking()) {
						logDebug("isSpeaking");
						views.setViewVisibility(R.id.widget_icon, View.GONE);
						views.setViewVisibility(R.id.call_status_icon, View.VISIBLE);
						if (groupCall) {
							logDebug("GroupCall isSpeaking");
							views.setTextViewText(R.id.tv_workgroup, getString(R.string.widget_speaker_self));
						} else {
							views.setTextViewText(R.id.tv_workgroup, getString(R.string.pttcall_speak));
						}
						views.setViewVisibility(R.id.iv_dropdown_group, View.VISIBLE);
						views.setImageViewResource(R.id.ring_call_bg, R.drawable.ring_call);
					} else if (isListening()) {
						logDebug("isListening");
						views.setViewVisibility(R.id.widget_icon, View.GONE);
						views.setViewVisibility(R.id.call_status_icon, View.VISIBLE);
						if (groupCall) {
							logDebug("GroupCall isListening");
							views.setTextViewText(R.id.tv_workgroup, speaker);
						} else {
							views.setTextViewText(R.id.tv_workgroup, getString(R.string.pttcall_listen));
						}
						views.setViewVisibility(R.id.iv_dropdown_group, View.VISIBLE);
						views.setImageViewResource(R.id.ring_call_bg, R.drawable.ring_call);
					} else if (isWaiting()) {
						logDebug("isWaiting");
						if (duplexCall) {
							views.setViewVisibility(R.id.person_icon, View.VISIBLE);
							views.setViewVisibility(R.id.presion_name, View.VISIBLE);
							views.setViewVisibility(R.id.tv_brand_820, View.GONE);
							views.setViewVisibility(R.id.tv_date_820, View.GONE);

							views.setTextViewText(R.id.presion_name, speaker);

							// These two lines set the defaults that the branch below replaces: a
							// received call shows the waiting bar, an outgoing one shows the
							// connecting bar.
							views.setViewVisibility(R.id.fl_connecting_bottom, View.GONE);
							views.setViewVisibility(R.id.fl_waiting_bottom, View.VISIBLE);
							if (receiving) {
								views.setViewVisibility(R.id.fl_connecting_bottom, View.GONE);
								views.setViewVisibility(R.id.fl_waiting_bottom, View.VISIBLE);
							} else {
								views.setViewVisibility(R.id.fl_connecting_bottom, View.VISIBLE);
								views.setViewVisibility(R.id.fl_waiting_bottom, View.GONE);
							}
							views.setChronometer(R.id.time_show, callStartTime, null, true);
							views.setViewVisibility(R.id.group_info_board_notdux, View.GONE);
							views.setViewVisibility(R.id.group_info_board_dux, View.GONE);
						} else {
							views.setViewVisibility(R.id.widget_icon, View.GONE);
							views.setViewVisibility(R.id.call_status_icon, View.VISIBLE);
							if (groupCall) {
								logDebug("isWaiting is group Call");
								views.setImageViewResource(R.id.call_status_icon, R.drawable.group_call_wait);
							} else {
								views.setImageViewResource(R.id.call_status_icon, R.drawable.sigal_call_wait);
							}
							views.setTextViewText(R.id.tv_workgroup, getString(R.string.connectings));
							views.setViewVisibility(R.id.iv_dropdown_group, View.VISIBLE);
						}
					} else {
						// In the no-call state both animation flags are enabled again, so the next
						// waiting or connecting call starts its animation.
						waitingAnimEnabled = true;
						ringAnimEnabled = true;
						views.setImageViewResource(R.id.call_status_icon, R.drawable.echat_icon_widget);
						views.setViewVisibility(R.id.widget_icon, View.VISIBLE);
						views.setViewVisibility(R.id.call_status_icon, View.GONE);
						views.setTextViewText(R.id.tv_workgroup, getString(R.string.widget_work_group));
						views.setViewVisibility(R.id.iv_dropdown_group, View.GONE);
						views.setImageViewResource(R.id.ring_call_bg, R.drawable.ring_call);
					}


					// Points the group-layout message button at the current call's number, built
					// the same way as in showCallLayout.
					if (callInfo != null) {
						Intent msgIntent = new Intent(context, ActivityMessages.class);
						if (settings.hasContact(callInfo.callNum)) {
							msgIntent.putExtra("user_type", 1);
						}
						msgIntent.putExtra("number_type", getNumberType(callInfo));
						msgIntent.putExtra("number", callInfo.callNum);
						views.setOnClickPendingIntent(R.id.iv_dropdown_group,
								PendingIntent.getActivity(this.context, 0, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT));
					}

				}
			}


		} else {
			Log.d(TAG, "showGroupLayout unrgistered ");
			// go to login
			views.setViewVisibility(R.id.ll_workgroup, View.GONE);
			// When unregistered, the work-group area is replaced by a sign-in area that opens
			// LoginActivity.
			views.setViewVisibility(R.id.ll_signin, View.VISIBLE);

			Intent startActivity = new Intent(context, LoginActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startActivity,
					PendingIntent.FLAG_UPDATE_CURRENT);

			views.setOnClickPendingIntent(R.id.ll_signin, pendingIntent);

		}
	}

	/**
	 * Gets the brand name.
	 *
	 * @return the brand name
	 */
	private CharSequence getBrandName() {
		// The brand follows the same device test as the bottom-bar visibility in
		// updateWidgetViews.
		if (DeviceInfo.getInstance().isXinjiang()
				|| (DeviceInfo.getInstance().isBeijing() && !DeviceInfo.getInstance().isGh820())) {
			return getString(R.string.brand_xinjiang);
		}
		return getString(R.string.zte_trunking);
	}

	/**
	 * Hide call layout.
	 *
	 * @param views
	 *            the views
	 */
	private void hideCallLayout(RemoteViews views) {
		logDebug("hideCallLayout");
		views.setViewVisibility(R.id.call_title, View.GONE);
		views.setViewVisibility(R.id.call_state_board, View.GONE);
		// The message dropdown is hidden, keeping its space, only for group-call records that are
		// not unsaved groups.
		if (settings.isGroupCall(getCurrentCallInfo())
				&& !settings.isUnsavedGroup(getCurrentCallInfo())) {
			views.setViewVisibility(R.id.iv_dropdown, View.INVISIBLE);
		} else {
			views.setViewVisibility(R.id.iv_dropdown, View.VISIBLE);
		}

	}

	/**
	 * Checks if is registered. Returns false for one redraw while the service is
	 * being stopped.
	 *
	 * @return true, if is registered
	 */
	private boolean isRegistered() {
		// The flag is one-shot: every check in the redraw after stopWidgetService returns false,
		// and updateWidgetViews clears it once that redraw is pushed. Later checks go back to the
		// real registration state.
		if (disconnecting) {
			// This one-shot branch is what makes every part of a disconnecting redraw take its
			// unregistered path.
			logDebug("now ready to disconnected service, so isRegistered return false");
			return false;
		} else if (MinotiaApp.getGotaSystem() == null || !MinotiaApp.getGotaSystem().isRegistered()) {
			return false;
		}

		return true;
	}

	/**
	 * Checks if is waiting.
	 *
	 * @return true, if is waiting
	 */
	private boolean isWaiting() {
		// callState codes: 0 default, 1 waiting, 2 connecting, 3 floor idle, 4 speaking, 5
		// listening. Only the listener callbacks set them, and an int field starts at 0, so
		// isDefault() is true before the first event.
		return callState == 1;
	}

	/**
	 * Checks if is connecting.
	 *
	 * @return true, if is connecting
	 */
	private boolean isConnecting() {
		return callState == 2;
	}

	/**
	 * Checks if is floor idle.
	 *
	 * @return true, if is floor idle
	 */
	private boolean isFloorIdle() {
		return callState == 3;
	}

	/**
	 * Checks if is speaking.
	 *
	 * @return true, if is speaking
	 */
	private boolean isSpeaking() {
		return callState == 4;
	}

	/**
	 * Checks if is listening.
	 *
	 * @return true, if is listening
	 */
	private boolean isListening() {
		return callState == 5;
	}

	/**
	 * Checks if is default.
	 *
	 * @return true, if is default
	 */
	private boolean isDefault() {
		return callState == 0;
	}

	/**
	 * Gets the the current call info.
	 *
	 * @return the the current call info
	 */
	private CallRecord2 getCurrentCallInfo() {

		// Returns null while the system object is absent; callers treat a null record as "no
		// call".
		if (MinotiaApp.getGotaSystem() != null) {
			return (CallRecord2) MinotiaApp.getGotaSystem().getLTECurrentCallInfo();
		}
		return null;
	}

	/**
	 * Update widget.
	 *
	 * @param context
	 *            the context
	 * @param manager
	 *            the manager
	 */
	public void updateWidget(Context context, AppWidgetManager manager) {
		// Every event starts its own thread, so the callback thread never waits on a redraw.
		// Redraws queue on the lock in updateWidgetViews.
		UpdateThread thread = new UpdateThread(context, manager);
		thread.setName("updatewidget");
		thread.start();
	}

	/**
	 * The Class UpdateThread.
	 */
	private class UpdateThread extends Thread {

		/** The context. */
		Context context;

		/** The manager. */
		AppWidgetManager manager;

		/**
		 * Instantiates a new update thread.
		 *
		 * @param context
		 *            the context
		 * @param manager
		 *            the manager
		 */
		UpdateThread(Context context, AppWidgetManager manager) {
			this.context = context;
			this.manager = manager;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			super.run();
			// The context and manager captured at creation are passed on; updateWidgetViews stores
			// the context into the outer field.
			updateWidgetViews(context, manager);
		}
	}

	/** The work group info read. */
	public static boolean workGroupInfoRead = true;

	/**
	 * Stop widget service.
	 */
	public void stopWidgetService() {
		logDebug("stopService~~~");
		// The flag is static and read by the next redraw through isRegistered, which then draws
		// the sign-in view.
		disconnecting = true;
		updateWidget(context, AppWidgetManager.getInstance(context));
		try {
			// This gives the update thread 100 ms to push the signed-out view before the service
			// stops. It blocks the calling thread, and nothing here joins the update thread.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		context.stopService(new Intent(context, EchatAppWidgetService.class));

	}

	/**
	 * Redraws without changing callState, so only the call record and the registration can differ
	 * from the previous redraw.
	 */
	@Override
	public void onTempMessage(CallRecord2 callRecord2, int msg) {
		logDebug("onTempMsg " + callRecord2);
		updateWidget(context, AppWidgetManager.getInstance(context));
	}

	@Override
	public void onIdle(int state, CallRecord2 callInfo) {
		logDebug("onFloorIdleStatus " + callInfo);
		// Unlike the other state callbacks, this one leaves callStartTime unchanged; the
		// floor-idle views hide or do not use the timer.
		callState = 3;
		updateWidget(context, AppWidgetManager.getInstance(context));
	}

	@Override
	public void onWaiting(CallRecord2 callInfo) {
		logDebug("onWaitingStatus " + callInfo);
		callState = 1;
		// Each state callback below sets the state code, restarts the timer base used by the
		// chronometers, and redraws.
		callStartTime = SystemClock.elapsedRealtime();
		updateWidget(context, AppWidgetManager.getInstance(context));
	}

	@Override
	public void onListen(int target, CallRecord2 callInfo) {
		logDebug("onListenStatus " + callInfo);
		callState = 5;
		callStartTime = SystemClock.elapsedRealtime();
		updateWidget(context, AppWidgetManager.getInstance(context));
	}

	@Override
	public void onSpeak(int target, CallRecord2 callInfo) {
		logDebug("onSpeakStatus " + callInfo);
		callState = 4;
		callStartTime = SystemClock.elapsedRealtime();
		updateWidget(context, AppWidgetManager.getInstance(context));
	}

	@Override
	public void onDefault(int target, CallRecord2 callInfo) {
		logDebug("onDefaultStatus " + callInfo);
		callState = 0;
		callStartTime = SystemClock.elapsedRealtime();
		updateWidget(context, AppWidgetManager.getInstance(context));
	}

	@Override
	public void onConnect(CallRecord2 callInfo) {
		logDebug("onConnectStatus " + callInfo);
		// Code 2 selects the ring animation for duplex calls on isGh820() devices and the
		// connecting texts in both layouts.
		callState = 2;
		callStartTime = SystemClock.elapsedRealtime();
		updateWidget(context, AppWidgetManager.getInstance(context));
	}

	@Override
	public boolean onAttachFailed(PubDefine.Flags flags) {
		logDebug("onAttachFailed " + flags);
		updateWidget(context, AppWidgetManager.getInstance(context));
		return false;
	}

	@Override
	public void onAttachSuccess() {
		logDebug("onAttachSuccess");
		updateWidget(context, AppWidgetManager.getInstance(context));

	}

	/**
	 * The ids are ignored. The redraw pushes to the provider component, which updates every placed
	 * instance.
	 */
	public void updateWidgetWithIds(Context context, AppWidgetManager manager,
			int[] appWidgetIds) {
		updateWidget(context, manager);

	}

	public void onWidgetIdsUpdate(Context context, int[] appWidgetIds) {
	}

	/**
	 * Hands uiHandler and MSG_WORKGROUP to the system object; a message with that code on
	 * uiHandler starts a redraw. Does nothing when the system object is absent.
	 */
	public void registerGroupInfo() {
		if (MinotiaApp.getGotaSystem() != null) {
			MinotiaApp.getGotaSystem().registerForReadGroupInfo(uiHandler, MSG_WORKGROUP, null);
		}

	}
	

}
