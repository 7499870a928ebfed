/*
 * Finds the service address through a login server on background threads. startLmsRedirect resets
 * the retry flag and starts a LmsRedirectThread, which sends a GET to a URL built from the domain
 * and the stored user number. A reply starting with <lms> names another server, and a new thread
 * queries that one; any other reply is read as ip:port; and, when valid, saved to GotaSettings
 * before onReady fires. Every such thread locks LoginManager.class, so the queries run one at a
 * time.
 */
package com.cyvolio.minotia.system.login;

import android.util.Log;

import okhttp3.Response;
import okhttp3.ResponseBody;

import com.cyvolio.model.PubDefine;
import com.cyvolio.httpclient.util.HttpClientUtil;
import com.cyvolio.minotia.dataprovider.GotaSettings;

import java.io.IOException;

public class LoginManager{
	private final String tag = "LoginManager";
	/**
	 * Static, so every LoginManager shares it; it allows one repeat of a failed request per
	 * startLmsRedirect call.
	 */
	private static boolean canQueryAgain = true;
	private LoginCallback callback = null;

	public interface LoginCallback{
		void onReady();
	}

	public LoginManager(LoginCallback callback) {
		this.callback = callback;
	}

	private class LmsRedirectThread extends Thread {
		String domain = null;

		LmsRedirectThread(String str) {
			domain = str;
		}

		/**
		 * 重定向地址
         */
		private String buildRedirectUrl() {
			StringBuffer uri = new StringBuffer(256);

			uri.append("http://").append(domain).append("/login?decrypt1=").append(GotaSettings.getInstance().getUserNumber()).append("&decrypt2=");

			return uri.toString();
		}

		@Override
		public void run() {
			// The class lock makes a retry or redirect thread started from inside run wait until
			// this run returns, so canQueryAgain is already false by the time the retry runs.
			synchronized (LoginManager.class) {
				super.run();
				String httpuri = null;
				if (domain == null || domain.length() == 0) {
					logDebug("mDomain = " + domain);
					return;
				}
				try {
					httpuri = buildRedirectUrl();
				} catch (Exception e) {
					e.printStackTrace();
				}
				logDebug("httpuri:" + httpuri);
				Response response = HttpClientUtil.getInstance().syncHttpGet(httpuri,null);
				// A null or non-2xx response is closed and retried once on the same domain; a
				// second failure just returns, and onReady is not called.
				if (!(response != null && response.isSuccessful())) {
					logDebug("lms rediction http err bQueryAgain:"+canQueryAgain);
					if (response != null) {
						response.close();
					}
					if( canQueryAgain == true )
					{
						queryPdsIpAgain(domain);
						canQueryAgain = false;
					}
					return;
				}

				ResponseBody body = response.body();

				if (body != null) {

					String rspStr = null;

					try {
						rspStr = body.string();
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}

					logDebug("rspStr:" + rspStr);

					// A reply containing "html" is taken as an error page and dropped.
					if (rspStr != null && rspStr.contains("html") == true ) {
						logDebug("rspStr is abnormal,so return ");
						return;
					}
					String subRspStr = rspStr.replace(" ", "");
					String lmsFlag = "<lms>";
					if (subRspStr.startsWith(lmsFlag)) {
						parseLmsAddress(subRspStr);
					}
					else {
						parsePdsAddress(subRspStr);
					}

				}
			}
		}
	}

	private void queryPdsIpAgain(String newLms){
		logDebug("queryPdsIpAgain domain = " + newLms);
		LmsRedirectThread lmsRedirectThread = new LmsRedirectThread(newLms);
		lmsRedirectThread.start();
	}

	private void parseLmsAddress(String subRspStr) {
		String lmsFlag = "<lms>";
		String newLms = null;
		String lmsPortStr = null;
		int lmsPort = 80;

		int firstIndex = subRspStr.indexOf(":",lmsFlag.length()+"http://".length());
		if(firstIndex!=-1){
			try {
				newLms = subRspStr.substring(lmsFlag.length()+"http://".length(), firstIndex);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}

		try {
			lmsPortStr = subRspStr.substring(firstIndex + 1);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		logDebug("newLms:" + newLms);

		try {
			lmsPort = Integer.parseInt(lmsPortStr);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		logDebug("lmsPort:" + lmsPort);

		if (newLms != null)
		{
			queryPdsIpAgain(newLms+":"+lmsPort);
		}
	}

	private void parsePdsAddress(String subRspStr) {
		String addr;
		String ip = null;
		int port = 13001;
		String portStr = null;
		String prefix = ":";
		addr = subRspStr;

		int lastIndex = -1;
		int firstIndex = addr.indexOf(prefix);
		if(firstIndex!=-1){
			try {
				ip = addr.substring(0,firstIndex);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(!isValidIp(ip)){
			logDebug("reg_for_pds_ip ip="+ip+" is not valid");
			return;
		}
		try {
			lastIndex = addr.indexOf(";");
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		if (lastIndex != -1 && firstIndex != -1 && lastIndex >= firstIndex ) {

			try {
				portStr = addr.substring(firstIndex + 1, lastIndex);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			// A port out of range, such as 0 or 70000, drops the reply; neither ip nor port is
			// stored.
			if(!isValidPort(portStr)){
				logDebug("reg_for_pds_ip prot ="+portStr+" is not valid");
				return;
			}
			if (portStr != null)
				portStr = portStr.replace(" ", "");
			try {
				port = portStr != null ? Integer.parseInt(portStr) : 13001;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		logDebug("ip:" + ip + " port:" + port);

		if (ip != null) {
			GotaSettings.getInstance().setStringSetting(35, ip);
			GotaSettings.getInstance().setIntSetting(37, port);
			// onReady runs only after both settings are written, so a callback can read them
			// directly.
			if (callback != null) {
				callback.onReady();
			}
		}
	}

	private void logDebug(String info)
	{
		Log.d(tag,info);
	}

	private boolean isValidIp(String ip)
	{
		String regex = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
		return ip != null && ip.matches(regex);
	}

	private boolean isValidPort(String portStr){
		boolean isValid = false;
		if( portStr == null || portStr.isEmpty() == true )
		{
			return isValid;
		}
		int port;
		try {
			port = Integer.parseInt(portStr);
		} catch (NumberFormatException e) {
			return isValid;
		}
		if( port <= 65535 && port > 0 )
		{
			isValid = true;
		}
		return isValid;
	}

	public void notifyCallback(){
		// Fires onReady at once when an ip is already stored, with no HTTP request.
		String ip = GotaSettings.getInstance().getServiceIp();
		if( ip != null && !ip.isEmpty() && callback != null )
		{
			callback.onReady();
		}
	}

	public void startLmsRedirect(String domain){
		canQueryAgain = true;
		String realDomain = PubDefine.DomainUtil.processDomain(domain);
		LmsRedirectThread lmsRedirectThread = new LmsRedirectThread(realDomain);
		lmsRedirectThread.start();
	}
}
