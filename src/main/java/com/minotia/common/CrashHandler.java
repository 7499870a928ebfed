/*
 * Installs itself as the process-wide default handler for uncaught exceptions while keeping
 * whatever handler was set before. On a crash it logs the thread and throwable, and writes a heap
 * dump if an out-of-memory error appears anywhere in the cause chain. It then calls
 * resolveGotaKeyHandler on the global key handler and passes the crash to the earlier handler, or
 * kills the process when there was none.
 */
package com.minotia.common;

import android.os.Debug;
import android.util.Log;

import com.minotia.MinotiaApp;
import com.minotia.main.call.GlobalKeyHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance = null;
	private Thread.UncaughtExceptionHandler defaultHandler = null;
	/**
	 * Computed when the class loads, so MinotiaApp's global context must exist by then.
	 */
	private static final String logPath = MinotiaApp.getGlobalContext().getFilesDir() + "/myapp";

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * Recurses down getCause() and matches the exact class name, so a RuntimeException wrapping an
	 * OutOfMemoryError returns true on the second call.
	 */
	private static boolean isOutOfMemory(Throwable e) {
		Log.d("GotaCrashHandler", "getName"+e.getClass().getName());
		if ("java.lang.OutOfMemoryError".equals(e.getClass().getName())) {
			return true;
		}
		Throwable cause = e.getCause();
		if (cause != null) {
			return isOutOfMemory(cause);
		} else {
			return false;
		}
	}

	
	public void install() {
		// The previous handler is captured before it is replaced, so crashes still reach it
		// afterwards.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Log.e("GotaCrashHandler", "uncaughtException "+thread);
		Log.e("GotaCrashHandler", "uncaughtException "+e);
		
		if (isOutOfMemory(e)) {
			// dump the heap into the app's files directory on out-of-memory errors
			try {
				Debug.dumpHprofData(logPath+ new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(new Date()) + ".hprof");  
		
		    } catch (Exception e1) {  
		        e1.printStackTrace();  
		        Log.e("GotaCrashHandler", "could't dump hprof:", e1);
		    } 
			
		}
		GlobalKeyHandler.getInstance().resolveGotaKeyHandler();
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, e);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}
}
