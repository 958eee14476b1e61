package com.lanreto.birdiesync.synchronizer;

import android.content.Context;

import com.lanreto.birdiesync.tool.TraceLogger;

/**
 * The process's single application state. At the first call it sets the app context, opens the
 * log, loads the preferences and schedules the job that starts the synchronizer; the synchronizer
 * is then handed to the listener (the main screen).
 */
public class MainApplication2 implements JobListener {
	private static MainApplication2 instance;

	private SynchronizerThread synchronizer;
	private NetworkStatusListener listener;

	static synchronized MainApplication2 getInstance(Context context, String caller) {
		if (instance == null) {
			instance = new MainApplication2();
			instance.start(context.getApplicationContext(), caller);
		}
		return instance;
	}

	private void start(Context context, String caller) {
		AndroidHelper.setContext(context);
		try {
			TraceLogger.open(AndroidHelper.getFilesPath(context) + "/BirdieSync.log", false, 1000000L);
		} catch (Exception e) {
			TraceLogger.errorWithException("Cannot open log file", e);
		}
		TraceLogger.info("Application started by " + caller);
		PreferenceLoader.loadPreferences(context, true);
		MainJobService.scheduleJob(context, this);
	}

	@Override
	public void onJobServiceAvailable(MainJobService mainJobService) {
		NetworkStatusListener current;
		synchronized (this) {
			synchronizer = mainJobService.getSynchronizer();
			current = listener;
		}
		if (current != null)
			current.onStatus(synchronizer);
	}

	/**
	 * The listener receives the synchronizer now if it runs, or as soon as it does.
	 */
	void setListener(NetworkStatusListener listener) {
		SynchronizerThread running;
		synchronized (this) {
			this.listener = listener;
			running = synchronizer;
		}
		if (running != null)
			listener.onStatus(running);
	}

	SynchronizerThread getService() {
		return synchronizer;
	}
}
