package com.minotia;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.bramelio.devicemanager.ILovService;
import com.bramelio.devicemanager.LovUtility;
import com.cyvolio.minotia.dataprovider.GotaSettings;
import com.cyvolio.minotia.system.GotaSystem;
import com.minotia.main.message.http.Define;
import com.minotia.test.LogFtpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import standin.CameraApp;
import standin.DeviceMediaPlayer;
import standin.GotaKeyMonitor;
import standin.HttpStandIn;
import standin.LovDeviceService;
import standin.MdsVideoApp;
import standin.MediaProvider;
import standin.PttServer;
import standin.ServiceHost;
import standin.ShadowCamcorder;
import standin.SpeakerApp;

/**
 * The manifest's MinotiaApp as Robolectric starts it for every test and the start command (Robolectric picks
 * "Test" + the application's name): the stand-in servers run on 127.0.0.1 and the app's server setting points at
 * them, the FTP server that takes its logs runs there too, and the PTT service it binds is started and handed back as
 * the host would. The device's services (key monitor, vendor device services, back camera and recorder, media
 * provider), its camera app and the outside apps it binds (speech, MDS video) are installed, the device's storage is
 * mounted with free space, its media player plays the app's own sounds and the services the app starts run. Each test
 * is a new process for the app: at its end the statics that hold this app instance are dropped, so the next test's
 * app builds them anew.
 */
public class TestMinotiaApp extends MinotiaApp {
	/** The outside speech app and MDS video app as installed on this host. */
	public SpeakerApp speaker;
	public MdsVideoApp mdsVideo;
	/** The device's camera app. */
	public CameraApp camera;

	@Override
	public void onCreate() {
		int lmsPort = HttpStandIn.start();
		PttServer.start();
		try {
			LogFtpServer.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		new GotaSettings(this).setStringSetting(36, "127.0.0.1:" + lmsPort);
		GotaKeyMonitor.install(this);
		ShadowServiceManager.addBinderService(LovUtility.SERVICE_NAME, ILovService.class, new LovDeviceService());
		((ShadowContextImpl) Shadow.extract(getBaseContext())).setSystemService("dmservice", new com.rich.devicemanager.DeviceManager());
		speaker = SpeakerApp.install(this);
		mdsVideo = MdsVideoApp.install(this);
		ShadowCamcorder.install(this);
		MediaProvider.install(this);
		camera = CameraApp.install(this);
		// the device's storage is mounted and has free space (4 GB): external storage, the app's folder on it
		// (Define.SAVE_PATH, fixed by the first app of this JVM) and the app's own data
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (File storage : new File[] {Environment.getExternalStorageDirectory(), new File(Define.SAVE_PATH), getDataDir()}) {
			ShadowStatFs.registerStats(storage, 1000000, 1000000, 1000000);
		}
		DeviceMediaPlayer.install();
		// the device's own crash handler, which the app's CrashHandler hands on to: it reports the crash (the process
		// here is the JVM, which the app's earlier runs share: it is not ended)
		if (Thread.getDefaultUncaughtExceptionHandler() == null) {
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
		}
		// a new process: the key handler singleton is made again on this application
		com.cyvolio.TestStatics.reset(com.minotia.main.call.GlobalKeyHandler.GlobalKeyHandlerHolder.class);
		super.onCreate();
	}

	@Override
	public boolean bindService(final Intent service, final ServiceConnection conn, int flags) {
		if (service.getComponent() == null || !GotaSystem.class.getName().equals(service.getComponent().getClassName())) {
			return super.bindService(service, conn, flags);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GotaSystem gota = Robolectric.buildService(GotaSystem.class, service).get();
				gota.onCreate();
				ServiceHost.bound(gota);
				// On a device the connection comes after the binder's round trips, by which the service has its phone.
				try {
					for (int i = 0; i < 100 && !GotaSystem.isReady(); i++) {
						Thread.sleep(50);
					}
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				conn.onServiceConnected(service.getComponent(), gota.onBind(service));
			}
		});
		return true;
	}

	@Override
	public void onTerminate() {
		ServiceHost.end();
		try {
			super.onTerminate();
		} catch (RuntimeException stoppedAlready) {
			// the app's exit already stopped the service and its receivers (a device never calls onTerminate)
			if (!USER_EXIT) {
				throw stoppedAlready;
			}
		}
		for (String name : PER_PROCESS) {
			String[] parts = name.split("#");
			try {
				Class<?> c = Class.forName(parts[0], false, getClassLoader());
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					if (Modifier.isStatic(m) && !Modifier.isFinal(m) && (!f.getType().isPrimitive() || parts.length > 1 && f.getType() == boolean.class)
							&& (parts.length == 1 || parts[1].equals(f.getName()))) {
						f.setAccessible(true);
						f.set(null, f.getType() == boolean.class ? Boolean.FALSE : null);
					}
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * The statics (lazy singletons, contexts, databases) that hold one app instance, and that the app builds again
	 * when they are unset ("Class" = all its statics, "Class#field" = one).
	 */
	private static final List<String> PER_PROCESS = java.util.Arrays.asList(
			"com.cyvolio.bluetooth.storage.SettingsStore", "com.minotia.RegistController", "com.minotia.MinotiaApp#mGotaSystem",
			"com.cyvolio.minotia.system.GotaSystem#appContext", "com.cyvolio.minotia.system.GotaSystem#mReady",
			"com.minotia.widget.EchatWidgetUpdater#instance",
			"com.minotia.common.MessageDispatcher$SingletonHolder",
			"com.cyvolio.minotia.dataprovider.GoTaDbHelper", "com.cyvolio.minotia.dataprovider.GotaSettings",
			"com.cyvolio.minotia.dataprovider.GroupDataProvider", "com.cyvolio.minotia.dataprovider.AddrBookHelper",
			"com.cyvolio.minotia.dataprovider.SignInRecordHelper", "com.cyvolio.minotia.dataprovider.GatherTaskHelper",
			"com.cyvolio.minotia.dataprovider.GatherHistoryHelper", "com.cyvolio.httpclient.database.DataBaseManager",
			"com.cyvolio.httpclient.upload.UploadManager", "com.cyvolio.httpclient.download.DownloadManager",
			"com.cyvolio.minotia.system.update.UpdateManager", "com.minotia.update.UpdateObserver",
			"com.minotia.main.message.http.HttpDownloadUtil#instance", "com.minotia.provider.message.SmsDatabaseHelper#instance",
			"com.minotia.test.LogcatHelper");
}
