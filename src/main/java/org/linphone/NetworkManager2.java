/*
 * Sorts the device's connection into integer network classes and reacts to connectivity changes by
 * tuning a NAT session interval and notifying LinphoneManager. getCurrentNetWorkType checks the
 * active connection; non-Wi-Fi connections are classified through getNetWorkClass and
 * transferNetType from the radio's network type. The singleton owns one PhoneStateListener:
 * startListenPhoneState registers it and stopListennPhoneState unregisters the same object. When
 * mobile data connects, that listener's data-connection handler passes the mapped class to
 * resetNatSession. startMoniterNetWork separately forwards network availability and loss to
 * LinphoneManager.
 */
package org.linphone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cyvolio.bluetooth.storage.SettingsStore;
import com.cyvolio.receiver.ConfigKeys;
import com.cyvolio.minotia.system.GotaSystem;

@SuppressLint("NewApi")
public class NetworkManager2
{
	public static final String TAG="NetworkManager2";
	
	/**
	 * Codes group by generation in tens, with 31 marking the EVDO family apart from other 3G; 0
	 * means unknown and makes resetNatSession do nothing.
	 */
	public class Constants
	{
		/**Constant value Unknown Class */
		public static final int NETWORK_CLASS_UNKNOWN = 0;
		/** Constant value 2G Class */
		public static final int NETWORK_2_G = 20;
		/** Constant value 3G Class */
		public static final int NETWORK_3_G = 30;
		public static final int NETWORK_CHINA_TELECOM_3_G = 31;
		/** Constant value 4G Class */
		public static final int NETWORK_4_G = 40;
		/** Constant value 5G Class */
		public static final int NETWORK_5_G = 50;
		/**Constant value WIFI Class */
		public static final int NETWORK_WIFI = 10;
	}
	
	/**
	 * Returns NETWORK_WIFI for a connected Wi-Fi network, a telephony-derived class for any other
	 * connected type, and NETWORK_CLASS_UNKNOWN when nothing is active or the active network is
	 * not connected.
	 */
	public static int getCurrentNetWorkType(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null&& networkInfo.isConnected()) 
		{
			int netType = networkInfo.getType();
			Log.i(TAG, "getActivity type= "+netType);
			if (netType == ConnectivityManager.TYPE_WIFI)
			{
				return Constants.NETWORK_WIFI;
			}
			else
			{
				// Every other active type, Ethernet and VPN included, is classified by the radio's
				// current type rather than by netType.
				return getNetWorkClass(context);
			}
		}
		return Constants.NETWORK_CLASS_UNKNOWN;
	}
	
	private static NetworkManager2 mInstance = null;
	
	/**
	 * Created lazily on first call; the single instance holds the one listener, so later
	 * registration and unregistration act on the same object.
	 */
	public static NetworkManager2 getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new NetworkManager2();
		}
		return mInstance;
	}

	private NetworkManager2()
	{
		
	}
	
	/**
	 * 转化系统网络类型为常量
	 * @param netType 网络类型
	 * @return 网络类型数值常量
	 */
	private static int transferNetType(int netType)
	{
		Log.i(TAG, "getNetWorkType from framework type= "+netType);
		int restype = Constants.NETWORK_CLASS_UNKNOWN;
		// Radio types without a case, including any newer than LTE, fall to the default, so
		// NETWORK_5_G is never produced here.
		switch (netType)
		{
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
				// 2G->NETWORK_2_G
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			    restype = Constants.NETWORK_2_G;
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				restype = Constants.NETWORK_3_G;
				break;
			// EVDO gets its own code so callers can tell it from other 3G; resetNatSession still
			// treats it like any non-4G mobile class.
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				restype = Constants.NETWORK_CHINA_TELECOM_3_G;
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				restype = Constants.NETWORK_4_G;
				break;
			default:
				restype = Constants.NETWORK_CLASS_UNKNOWN;
				break;
		}
		Log.i(TAG, "getNetWorkType ret= "+restype);
		return restype;
	}
	
	/**
	 * Reads the radio's network type even when no data connection is up, so it can return a mobile
	 * class where getCurrentNetWorkType would return unknown.
	 */
	public static int getNetWorkClass(Context ctx)
	{
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		int networkType = tm.getNetworkType();
		return transferNetType(networkType);
	}
	
	/**
	 * Registered for both service-state and data-connection events, but only data-connection
	 * changes lead to any action.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener()
	{
		
		@Override
		public void onDataConnectionStateChanged(int state, int networkType)
		{
			super.onDataConnectionStateChanged(state, networkType);
			Log.i(TAG, "onDataConnectionStateChanged "+"state ="+state);
			Log.i(TAG, "onDataConnectionStateChanged "+"networkType ="+networkType);
			if (state == TelephonyManager.DATA_CONNECTED)
			{
				// An unknown radio type is skipped here; a known but unmapped type still becomes
				// NETWORK_CLASS_UNKNOWN, which resetNatSession ignores.
				if (networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN)
				{
					int nettype = transferNetType(networkType);
					resetNatSession(nettype);
				}
			}
				
		}
		
		@Override
		public void onServiceStateChanged(ServiceState serviceState)
		{
			super.onServiceStateChanged(serviceState);
			Log.i(TAG, "onServiceStateChanged "+"state ="+serviceState.toString());
		}
	};
	
	/**
	 * A stored interval from 1 to 30 wins on every network class; otherwise Wi-Fi and 4G get 30
	 * and other classes get 3. For example, a stored value of 10 gives 10; a stored 0 on 3G gives
	 * 3; a stored 45 on 4G gives 30.
	 */
	private void resetNatSession(int nettype)
	{
		Log.i(TAG, "telephonelistenr resetNatSession nettype = "+nettype);
		if (nettype == Constants.NETWORK_CLASS_UNKNOWN)
		{
			return;
		}
		int intervaltime = 30;
		// The default of 0 lies outside 1..30, so a missing setting falls through to the
		// network-based choice.
		int statusInterval = SettingsStore.getInstance(GotaSystem.getGlobalContext()).getInt(ConfigKeys.intervalsExtra, 0);
		if (statusInterval > 0 && statusInterval <= 30)
		{
			intervaltime = statusInterval;
		}
		else
		{
			if (nettype != Constants.NETWORK_WIFI && nettype != Constants.NETWORK_4_G)
			{
				intervaltime = 3;
			}
		}
		GotaSystem gotasystem = GotaSystem.getInstance();
		// Without a system instance the computed interval is dropped and nothing is applied.
		if (gotasystem != null)
		{
			gotasystem.setNatSessionInterval(intervaltime);
		}	
	}
	
	private void listenPhoneState(Context context)
	{
		Log.i(TAG, "listenPhoneState");
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The two event flags are ORed so a single registration delivers both kinds of callback to
		// the shared listener.
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}
	
	private void unlistenPhoneState(Context context)
	{
		Log.i(TAG, "unlistenPhoneState");
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_NONE with the same listener object stops both kinds of event.
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}
	
	public void startListenPhoneState(Context context)
	{
		listenPhoneState(context);
	}
	
	public void startMoniterNetWork(Context context)
	{
		Log.i(TAG, "startMoniterNetWork");
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The request requires internet capability; the added transports are alternatives, so a
		// network on any one of them matches.
		NetworkRequest request=new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
				.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET).addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH).addTransportType(NetworkCapabilities.TRANSPORT_VPN).build();
		// Each call registers another callback, and only onAvailable and onLost act; the rest just
		// log.
		cm.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback()
		{
			@Override
			public void onAvailable(Network network)
			{
				super.onAvailable(network);
				Log.i(TAG, "network available");
				// Events that arrive before LinphoneManager exists are dropped instead of creating
				// it.
				if(LinphoneManager.isInstanciated())
				{
					LinphoneManager.getInstance().connectivityChanged(cm, true);
				}
			}
			@Override
			public void onCapabilitiesChanged(Network network,NetworkCapabilities networkCapabilities)
			{
				Log.i(TAG, "network onCapabilitiesChanged");
				super.onCapabilitiesChanged(network,networkCapabilities);
			}
			@Override
			public void onLinkPropertiesChanged(Network network,LinkProperties linkProperties)
			{
				Log.i(TAG, "network onLinkPropertiesChanged");
				super.onLinkPropertiesChanged(network,linkProperties);
			}
			@Override
			public void onLosing(Network network, int maxMsToLive)
			{
				Log.i(TAG, "network onLosing");
				super.onLosing(network, maxMsToLive);
			}
			@Override
			public void onLost(Network network)
			{
				super.onLost(network);
				Log.i(TAG, "network onLost");
				if(LinphoneManager.isInstanciated())
				{
					// Reports false on loss, mirroring the true sent from onAvailable.
					LinphoneManager.getInstance().connectivityChanged(cm, false);
				}
			}
			@Override
			public void onUnavailable()
			{
				super.onUnavailable();
				Log.i(TAG, "network onLost");
			}
		});
	}
	
	/**
	 * Undoes startListenPhoneState; the context only supplies the telephony service, and the
	 * listener removed is the instance's own.
	 */
	public void stopListennPhoneState(Context context)
	{
		unlistenPhoneState(context);
	}
}
