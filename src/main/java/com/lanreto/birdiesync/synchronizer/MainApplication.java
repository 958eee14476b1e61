/*
 * Installs a process-wide uncaught-exception handler and creates the MainApplication2 instance at
 * startup. The handler logs the failure and then passes it on to the handler installed before.
 * onLowMemory logs available memory against the system threshold.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.ActivityManager;
import android.app.Application;

import com.lanreto.birdiesync.tool.TraceLogger;

public class MainApplication extends Application {

	private Thread.UncaughtExceptionHandler previousExceptionHandler;
	
	@Override
	public void onCreate() {

		super.onCreate();
		try {			
			// Saved before being replaced, so the new handler can chain to it.
			previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					try {
						TraceLogger.errorWithException("Critical uncaught exception", ex);
						TraceLogger.error("Exiting");
					} finally {
						// Runs in finally, so the earlier handler still receives the exception
						// even if logging throws.
						if (previousExceptionHandler != null)
							previousExceptionHandler.uncaughtException(thread, ex);
					}
				}
			});
		} catch (Exception e) {
			TraceLogger.errorWithException("Cannot set uncaught exception handler", e);
		}
		MainApplication2 mainApplication = MainApplication2.getInstance(this, "MainApplication");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		TraceLogger.info("System is running low on memory");
		ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		actManager.getMemoryInfo(memInfo);
		TraceLogger.info("Available memory = " + memInfo.availMem + ", threshold = " + memInfo.threshold);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		TraceLogger.info("Termination of application (only called in emulator)");
	}
}
