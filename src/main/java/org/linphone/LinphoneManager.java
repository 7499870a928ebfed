package org.linphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.cyvolio.minotia.system.call.MediaManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.linphone.LinphoneSimpleListener.LinphoneOnMessageReceivedListener;
import org.linphone.LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener;
import org.linphone.LinphoneSimpleListener.LinphoneServiceListener;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListener;

/**
 * Owns the one Linphone core: creates it, logs the account in and out, and passes the core's
 * events on to the registered LinphoneSimpleListeners.
 */
public class LinphoneManager implements LinphoneCoreListener {
	private static final String TAG = "LinphoneManager";
	private static LinphoneManager instance;
	private static final List<LinphoneSimpleListener> listeners = new ArrayList<LinphoneSimpleListener>();

	private final Context context;
	private LinphoneCore lc;
	private String user, password, host;
	private int port;
	private boolean videoEnabled;

	public static class LinphoneConfigException extends Exception {
		public LinphoneConfigException(String message) {
			super(message);
		}
	}

	private LinphoneManager(Context c) {
		context = c;
	}

	public static synchronized LinphoneManager createAndStart(Context c, LinphoneServiceListener listener) {
		if (instance != null) {
			throw new RuntimeException("Linphone Manager is already initialized");
		}
		instance = new LinphoneManager(c);
		addListener(listener);
		instance.lc = new LinphoneCore(instance);
		return instance;
	}

	public static synchronized LinphoneManager getInstance() {
		if (instance == null) {
			throw new RuntimeException("Linphone Manager should be created before accessed");
		}
		return instance;
	}

	public static synchronized boolean isInstanciated() {
		return instance != null;
	}

	public static synchronized LinphoneCore getLc() {
		return getInstance().lc;
	}

	public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		return instance == null ? null : instance.lc;
	}

	public static void addListener(LinphoneSimpleListener listener) {
		synchronized (listeners) {
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public static void removeListener(LinphoneSimpleListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private static List<LinphoneSimpleListener> listeners() {
		synchronized (listeners) {
			return new ArrayList<LinphoneSimpleListener>(listeners);
		}
	}

	public static synchronized void destroy() {
		if (instance != null) {
			instance.lc.destroy();
			instance = null;
		}
	}

	/**
	 * Reads the account (number, password, server address and port) that MediaManager holds.
	 */
	public void initFromConf() throws LinphoneConfigException {
		MediaManager.RegisterInfo info = MediaManager.getConfig();
		if (info == null || info.userNumber == null || info.serverIp == null) {
			throw new LinphoneConfigException("no account");
		}
		user = info.userNumber;
		password = info.password;
		host = info.serverIp;
		port = info.serverPort;
	}

	public void login() {
		try {
			initFromConf();
		} catch (LinphoneConfigException e) {
			Log.w(TAG, "login: " + e.getMessage());
			return;
		}
		lc.login(user, password, host, port);
	}

	public void logout() {
		lc.logout();
	}

	public void enableVideo(boolean enable) {
		videoEnabled = enable;
	}

	public void startRecord(String path) {
		lc.startRecording(path);
	}

	public void stopRecord() {
		lc.stopRecording();
	}

	public void takePicture(String localPath, String remotePath) {
		lc.takeSnapshot(remotePath != null ? remotePath : localPath);
	}

	public boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
		if (call == null) {
			return false;
		}
		lc.acceptCallWithParams(call, params);
		return true;
	}

	/**
	 * The first IPv4 address of an interface that is up and not the loopback, or 127.0.0.1 when a
	 * network is connected but has none; null without a connected network.
	 */
	public String getLocalIpAddress() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		if (info == null || !info.isConnected()) {
			return null;
		}
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet4Address) {
						return a.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "getLocalIpAddress: " + e);
		}
		return "127.0.0.1";
	}

	/**
	 * A network came up (connected) or went down: reported as the core's Networkup/Networkdown
	 * global state with the local IP as message.
	 */
	public void connectivityChanged(ConnectivityManager cm, boolean connected) {
		String ip = connected ? getLocalIpAddress() : null;
		globalState(lc, connected && ip != null ? LinphoneCore.GlobalState.GlobalNetworkup
				: LinphoneCore.GlobalState.GlobalNetworkdown, ip);
	}

	// LinphoneCoreListener

	@Override
	public void globalState(LinphoneCore core, LinphoneCore.GlobalState state, String message) {
		for (LinphoneSimpleListener l : listeners()) {
			if (l instanceof LinphoneServiceListener) {
				((LinphoneServiceListener) l).onGlobalStateChanged(state, message);
			}
		}
	}

	@Override
	public void registrationState(LinphoneCore core, LinphoneCore.RegistrationState state, String message) {
		for (LinphoneSimpleListener l : listeners()) {
			if (l instanceof LinphoneOnRegistrationStateChangedListener) {
				((LinphoneOnRegistrationStateChangedListener) l).onRegistrationStateChanged(state, message);
			}
		}
	}

	@Override
	public void callState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state, String message) {
		for (LinphoneSimpleListener l : listeners()) {
			if (l instanceof LinphoneServiceListener) {
				((LinphoneServiceListener) l).onCallStateChanged(call, state, message);
			}
		}
	}

	@Override
	public void messageReceived(LinphoneCore core, LinphoneAddress from, LinphoneChatMessage message) {
		for (LinphoneSimpleListener l : listeners()) {
			if (l instanceof LinphoneOnMessageReceivedListener) {
				((LinphoneOnMessageReceivedListener) l).onMessageReceived(from, message, 0);
			}
		}
	}

	@Override
	public void displayStatus(LinphoneCore core, String message) {
		for (LinphoneSimpleListener l : listeners()) {
			if (l instanceof LinphoneServiceListener) {
				((LinphoneServiceListener) l).onDisplayStatus(message);
			}
		}
	}
}
