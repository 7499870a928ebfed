/*
 * Collects hardware identifiers (IMEI, MEID and SIM ICCID) from the telephony service, the
 * subscription list and system properties, and returns each set as a raw Map with string keys such
 * as imei1, imei2, meid and iccid1. Every method is static, and the log tag is the only shared
 * state. When a value's kind is unknown, isValidImei decides: a non-empty 14-character id is filed
 * under meid, and anything else under imei. System properties and the vendor manager are reached
 * by reflection, and several of its checked exceptions are caught and printed.
 */
package com.cyvolio.model;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.linphone.mediastream.Log;

public class DeviceIdentifier {
	private static String TAG = "DeviceManager";

	/**
	 * 带回IMEI或MEID
	 * @param context
	 * @return
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static Map getImeiMap(Context context){
		Map map = new HashMap();
		String imei = null,meid = null;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null) {
			imei = tm.getDeviceId();
		}
		// A 14-character device id is moved to the meid key and imei1 is set to null. Otherwise
		// the id, possibly null, goes to imei1 and meid is null. Both keys are always present.
		if(isValidImei(imei)){
			meid = imei;
			imei = null;
			map.put("meid",meid);
			map.put("imei1",imei);
		}else{
			map.put("imei1",imei);
			map.put("meid",meid);
		}
		return map;
	}
	
	/**
	 * 非空且长度等于14位时返回true（按MEID处理）
	 * @param imeiOrMeid
	 * @return
	 */
	public static boolean isValidImei(String imeiOrMeid){
		if(!TextUtils.isEmpty(imeiOrMeid)){
			// Only the length is tested, so a 14-character value of any characters returns true,
			// while a 15-character id returns false.
			if(imeiOrMeid.length() == 14){
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * 获取双卡手机的imei和meid
	 * 说明：
	 * 某些双卡手机前面的那个IMEI是对应卡槽1, 后面的对应卡槽2
	 * @param context
	 * @return
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	@TargetApi(Build.VERSION_CODES.M)
	public static Map getImeiMapForDualSim(Context context){
		String imei = null,meid = null;
		Map map = new HashMap();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Class<?> clazz = null;
		try {
			clazz = Class.forName("android.os.SystemProperties");
		} catch (ClassNotFoundException e2) {
			e2.printStackTrace();
		}
		Method method = null;
		try {
			method = clazz.getMethod("get",new Class[]{String.class,String.class});
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}
		try {
			// 多个IMEI以逗号分隔
			imei = (String) method.invoke(null, "ril.gsm.imei","");
			// Both reads pass an empty default, so unset properties come back as empty strings
			// rather than null.
			meid = (String) method.invoke(null, "ril.cdma.meid","");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		map.put("meid",meid);
		if(!TextUtils.isEmpty(imei)){
			// split drops trailing empty strings, so a property of just "," yields an empty array
			// and falls to the getDeviceId(0)/(1) branch. "A,B" gives imei1 A and imei2 B, while a
			// single value takes imei2 from slot 1.
			String[] split = imei.split(",");
			if(split!= null && split.length > 0){
				map.put("imei1",split[0]);
				if(split.length >1){
					map.put("imei2",split[1]);
				}else{
					map.put("imei2",tm.getDeviceId(1));
				}
			}else{
				map.put("imei1",tm.getDeviceId(0));
				map.put("imei2",tm.getDeviceId(1));
			}
		}else{
			map.put("imei1",tm.getDeviceId(0));
			map.put("imei2",tm.getDeviceId(1));
		}

		// When no MEID property is set, the default device id is used as meid only if it has 14
		// characters.
		if(TextUtils.isEmpty(meid)){
			String deviceId = tm.getDeviceId();
			Log.i("--getIMEI last get meid ="+deviceId);
			if(isValidImei(deviceId)){
				map.put("meid",deviceId);
			}
		}
		return map;
	}

	/**
	 * 获取ICCID
	 * @param context
	 * @return
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static Map getIccidMap(Context context){
		String strIccidKeyName;
		Map map = new HashMap();
		TelephonyManager phoneManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Below API 22 only one SIM serial is read, so iccid2 is stored as null. From API 22 the
		// active subscription list supplies one key per entry, and a null list leaves the map
		// empty.
		if (Build.VERSION.SDK_INT < 22) {
			String iccid = phoneManager.getSimSerialNumber();
			map.put("iccid1", iccid);
			map.put("iccid2",null);
			Log.i(TAG, " getICCID sdk<22 iccid=" + iccid);
		} else {
			List<SubscriptionInfo> subInfoList = SubscriptionManager
					.from(context).getActiveSubscriptionInfoList();
			if(subInfoList!= null){
				int listsize = subInfoList.size();
				Log.i(TAG, " subinfolist listsize=" + listsize);
				for (int i = 0; i < listsize; i++) {
					SubscriptionInfo subinfo = subInfoList.get(i);
					// 键名按列表顺序依次为 iccid1、iccid2...
					strIccidKeyName = "iccid"+(i+1);
					String iccid = subinfo != null ? subinfo.getIccId() : null;
					Log.i(TAG, " put "+strIccidKeyName+" iccid=" + iccid);
					map.put(strIccidKeyName, iccid);
				}
			}
		}
		return map;
	}

	/**
	 * 特殊用法
	 * 获取E700上的IMEI和MEID
	 */
	public static Map getImeiAndMeidForE700(Context context){
		Map map = new HashMap();;
		try {
			// A vendor telephony manager is loaded by name, and each of its constructors is made
			// accessible before use.
			Class<?> managerEx = Class.forName("com.mediatek.telephony.TelephonyManagerEx"); 
			Constructor<?>[] con = managerEx.getDeclaredConstructors(); 
			AccessibleObject.setAccessible(con, true); 
			for (Constructor<?> constructor : con) 
			{ 
				// Each accessible constructor is called with no arguments and then queried. Slot 1
				// fills imei1 and slot 0 fills imei2, and the slot 1 MEID, when non-null,
				// overwrites the slot 0 one.
				if (constructor.isAccessible()) 
				{ 
					Object managerExIntance = constructor.newInstance();   
					Method getImeiMethod = managerEx.getMethod("getImei", new Class[]{int.class}); 
					Method getMeidMethod = managerEx.getMethod("getMeid", new Class[]{int.class}); 
					String imei1 = (String) getImeiMethod.invoke(managerExIntance, 1);
					map.put("imei1",imei1);
					Log.i("--getImeiAndMeidForE700 imei1 ="+imei1);
					String imei2 = (String) getImeiMethod.invoke(managerExIntance, 0);
					map.put("imei2",imei2);
					Log.i("--getImeiAndMeidForE700 imei2 ="+imei2);
					String meid1 = (String) getMeidMethod.invoke(managerExIntance, 0);
					if(meid1 != null){
						map.put("meid",meid1);
					}
					Log.i("--getImeiAndMeidForE700 meid1 ="+meid1);
					String meid2 = (String) getMeidMethod.invoke(managerExIntance, 1);
					if(meid2 != null){
						map.put("meid",meid2);
					}
					Log.i("--getImeiAndMeidForE700 meid2 ="+meid2);
					// Only when neither slot returned a 14-character MEID is the system property
					// consulted, and its value replaces meid unless it is null.
					if(( !isValidImei(meid1)) && (!isValidImei(meid2))){
						String meid = getMeidFromSystemProperties();
						if(meid != null){
							map.put("meid",meid);
						}

					}
				} 
			}   
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}  

		return map;
	}
	/**
	 * Reads ril.cdma.meid through the one-argument SystemProperties.get and upper-cases a
	 * non-empty result before logging and returning it.
	 */
	private static String getMeidFromSystemProperties(){
		String meid = null;
		Class<?> clazz = null;
		try {
			clazz = Class.forName("android.os.SystemProperties");
		} catch (ClassNotFoundException e2) {
			e2.printStackTrace();
		}
		Method method = null;
		try {
			method = clazz.getDeclaredMethod("get",String.class);
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}
		try {
			meid = (String) method.invoke(clazz,"ril.cdma.meid");
			if(!TextUtils.isEmpty(meid)){
				meid = meid.toUpperCase();
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		Log.d("getMEIDFromSystemProperties meid="+meid);
		return meid;
	}
}
