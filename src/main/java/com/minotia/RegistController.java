/*
 * Lazily created singleton that runs attach (registration) through GotaSystem and turns the result
 * into dialogs, callbacks and account state. init must run first: it stores the context and
 * SettingsStore and builds the Handler that receives result messages, and
 * registerRegisterStatusEvent then hands that handler to GotaSystem. For each result,
 * doAttachResult closes the waiting dialog, notifies the AttachCallbacks, and records success in
 * the verify setting. On failure it exits the account for certain flagB codes, or shows a cause
 * toast from CallRecordRegistry unless the last callback reported the error as handled.
 */
package com.minotia;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.minotia.common.CommonUtils;
import com.minotia.common.CustomNotifier;
import com.minotia.common.WaitingDialog;
import com.minotia.main.call.CallRecordRegistry;
import com.minotia.video.MdsAppHelper;
import com.minotia.widget.EchatAppWidgetService;
import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.model.DeviceInfo;
import com.cyvolio.model.PubDefine;
import com.cyvolio.minotia.system.GotaSystem;
import com.cyvolio.minotia.system.handler.AsyncResult;

import java.util.ArrayList;

public class RegistController {

	/**
	 * 状态回调
	 */
	public interface AttachCallback{
		public void onAttachSuccess();
		/**
		 * Returning true marks the failure as handled and suppresses the controller's own error
		 * toast; only the last callback's answer counts.
		 */
		public boolean onAttachFailed(PubDefine.Flags regstate);
	}
	
	/**
	 * addCallback refuses duplicates, and callbacks are notified in the order they were added.
	 */
	private ArrayList<AttachCallback> callbacks = new ArrayList<RegistController.AttachCallback>();
	
	private WaitingDialog loginDialog; // 注册的时候进行显示

	/**
	 * Holds the value from the last callback of the last failed result; a success or an empty
	 * callback list leaves it unchanged.
	 */
	private boolean errorCustomed = false;
	private SettingsStore settings;  // 保存登录校验结果
	
	private Handler  handler; // 注册结果
	private Context context;
	private static RegistController instance;
	public static RegistController getInstance(){
		if(instance == null){
			instance = new RegistController();
		}
		return instance;
	}
	
	public void init(Context ctx){
		this.context = ctx;
		this.settings = SettingsStore.getInstance(ctx);
		// A Handler built without a Looper binds to the calling thread's looper, so init has to
		// run on a thread that has one, such as the main thread.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				doAttachResult(msg);
			}
		};
	}

	/**
	 * 注册时显示等待框
	 */
	public void showLoginDialog(Context context, String message){
		 // A dialog that is already showing is kept, and its message is not changed.
		 if(loginDialog != null && loginDialog.isShowing()){
			 Log.d("RegistController", " login dialog have exist and showing ..");
		 }else{
			 loginDialog = new WaitingDialog(context);
			 loginDialog.setMessage(message);
		     loginDialog.show();
		 }
	}

	/**
	 * 增加登录回调监听
	 */
	public void addCallback(AttachCallback c) {
		if(!callbacks.contains(c)){
			callbacks.add(c);
		}else{
			Log.e("RegistController", "addCallback has containd! callback=" + c);
		}
	}

	public void cancelWaitingDialog() { // 取消注册弹框
		Log.d("RegistController", "cancelWatingDialog");	
		if(loginDialog!=null && loginDialog.isShowing()){
			loginDialog.dismiss();
			loginDialog = null;
		}
	}

	/**
	 * 注册
	 */
	public void doAttach(Context context) {
		// If GotaSystem does not exist yet, the attach is only logged, and no result message will
		// follow.
		if(MinotiaApp.getGotaSystem() != null){
			MinotiaApp.getGotaSystem().attach();
		}else{
			Log.e("RegistController", "doAttach gotasystem is not ready..");
		}
		
	}
	
	/**
	 * 删除回调监听
	 */
	public void removeCallback(AttachCallback c) {
		if(callbacks.contains(c)){
			callbacks.remove(c);
		}
	}


	public void registerRegisterStatusEvent() { // 注册注册登录回调监听
		MinotiaApp.getGotaSystem().registerForRegisterStatusEvent(handler, 0, null);
	}

	/**
	 * 注册时显示等待框
	 */
	public void showLoggingDialog(Context mContext) {
		  if(loginDialog != null && loginDialog.isShowing()){
			 Log.d("RegistController", " login dialog have exist and showing ..");
		 }else{
			 loginDialog = new WaitingDialog(mContext);
			 loginDialog.setTitle(R.string.logining);
		     loginDialog.show();
		 }
	}
	
	private void doAttachResult(Message msg) { // 处理登录/注册结果
		cancelWaitingDialog(); // 取消注册页面
		AsyncResult result = (AsyncResult)msg.obj;
		PubDefine.Flags info = (PubDefine.Flags) result.userObj;
		Log.d("RegistController", "doAttachResult():  info.flagA =" + info.flagA);
		Log.d("RegistController", "doAttachResult():  info.flagB  =  " + info.flagB);
		
		// Callbacks run before the controller's own handling, so errorCustomed is set for the
		// check below.
		notifyCallbacks(info);
		// flagA 0 means success; any other value is a failure, and flagB then carries the cause
		// code.
		if(info.flagA == 0) { // 注册成功为0,登录成功
			settings.putBoolean("verify", true);
			sendActionBroadcast(DeviceInfo.getInstance().onlineAction);
		} else { // 注册失败
			sendActionBroadcast(DeviceInfo.getInstance().offlineAction);
			// For each of these flagB codes the controller detaches and exits the account; only
			// 166 passes offline type 1, and the rest pass 0.
			if(info.flagB == 166) { // 异地登录
				Log.d("RegistController", "kick out? another account login at other place");
				CommonUtils.showToast(context, R.string.minotia_tips_account_login_at_other_place);
				MinotiaApp.getGotaSystem().detach(0, 1);
				exitAccount(1);
			} else if(info.flagB == 167) { // 账号不存在
				Log.d("RegistController", "kick out? accout not found");
				CommonUtils.showToast(context, R.string.minotia_tips_account_not_found);
				MinotiaApp.getGotaSystem().detach(0, 1);
				exitAccount(0);
			} else if(info.flagB == 168) { // 账号被禁用
				Log.d("RegistController", "kick out? account if forbidden--detach");
				CommonUtils.showToast(context, R.string.minotia_tips_account_forbidden);
				MinotiaApp.getGotaSystem().detach(0, 1);
				exitAccount(0);
			} else if(info.flagB == 27) { // 账号和其他终端绑点了
				Log.d("RegistController", "kick out? account binded by other terminal");
				CommonUtils.showToast(context, R.string.minotia_tips_account_binded_kick_off);
				MinotiaApp.getGotaSystem().detach(0, 1);
				exitAccount(0);
			} else if(info.flagB == 174) { // 后台修改密码
				Log.d("RegistController", "kick out? password has been modified by administator");
				CommonUtils.showToast(context, R.string.minotia_tips_account_password_modified);
				MinotiaApp.getGotaSystem().detach(0, 1);
				exitAccount(0);
			} else if(info.flagB == 6) { // 用户名密码不对
				Log.d("RegistController", "kick out? password Error");
				CommonUtils.showToast(context, R.string.minotia_tips_authentication_failure);
				MinotiaApp.getGotaSystem().detach(0, 1);
				exitAccount(0);
			}else if(info.flagB == 175){ // 终端信息不匹配
				Log.d("RegistController", "kick out? not match terminal info");
				CommonUtils.showToast(context, R.string.minotia_tips_account_ue_not_match);
				MinotiaApp.getGotaSystem().detach(0, 1);
				exitAccount(0);
			}

            Log.d("RegistController", "isErrorCustomed" + errorCustomed);

			// This still runs after an exit branch above, but exitAccount sets USER_EXIT, so the
			// cause toasts below are then skipped.
			if(!errorCustomed) { // 没有定制的话就走正常的错误提示
                if (isCustomTimeout()) {
                    Log.d("RegistController", "login error: custom timeout");
                } else {
                    if (info.flagB != 0) { // 根据错误码进行提示错误原因
                        // The record is found by flagC and flagB; its flags field gives the string
                        // resource, with priority used when flags is 0.
                        CallRecordRegistry.CallRecord callRecord = CallRecordRegistry.getInstance().findRecord(info.flagC, info.flagB);
                        if (callRecord != null) {
							String causeText = context.getString(callRecord.flags == 0 ? callRecord.priority : callRecord.flags);

							Log.d("RegistController", "cause text " + causeText);

							if(!MinotiaApp.USER_EXIT){
							    CommonUtils.showToastText(context,causeText);
							}
                        }
                    } else { // 显示的登录失败
                        if(!MinotiaApp.USER_EXIT) {
                            CommonUtils.showToast(context, R.string.login_failed);
                        }
                    }
                }
			}
		}
		
		
	}
	
	/**
	 * 判断是否是定制的超时
	 */
	private boolean isCustomTimeout() {
		// Returns false in every case, so the normal error path below is taken.
		return false;
	}
	
	private void notifyCallbacks(PubDefine.Flags info) {
		Log.d("RegistController", "notifyCallback(): mCallbackList.size = " + callbacks.size());
		for(int i=0; i<callbacks.size(); i++) {
			Log.d("RegistController", "notifyCallback(): current callback " + callbacks.get(i).getClass().getSimpleName());
			if(info.flagA == 0) { // 通知所有界面登录成功
				callbacks.get(i).onAttachSuccess();
			} else {
				errorCustomed = callbacks.get(i).onAttachFailed(info);
			}
		}
	}
	
	

	private void exitAccount(int offlineType) { // 0:下线  1:异地登录
		Log.d("RegistController", "AttachController exitAccount()");
		// Set first, so the toasts later in doAttachResult are suppressed.
		MinotiaApp.USER_EXIT = true;
		MdsAppHelper.notifyMdsAppExit();
		EchatAppWidgetService service = EchatAppWidgetService.getInstance();
		if(service != null) {
			service.clearData();
		}
		GotaSystem.getInstance().cancleRegisterTimer();
		settings.putBoolean("verify", false);
		Intent intent = new Intent("com.minotia.exit.account");
		intent.putExtra("cause", offlineType);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // context is not Activity
		context.startActivity(intent);
		context.sendBroadcast(new Intent("account.activity.finish"));
		CustomNotifier.getInstance().hideMessageNotifier();
		CustomNotifier.getInstance().hideBroadcastNotifier();
	}

	private void  sendActionBroadcast(String action) {
		// The online and offline broadcasts go out only when DeviceInfo.isXlH9OrMxB5 returns true.
		if(DeviceInfo.getInstance().isXlH9OrMxB5()){
			Intent intent = new Intent(action);
			context.sendBroadcast(intent);
		}
	}

}
