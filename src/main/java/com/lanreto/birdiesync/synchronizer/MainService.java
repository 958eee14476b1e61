/*
 * Started service that creates one SynchronizerThread on its first start command and listens to
 * its sync state. While syncing it runs in the foreground with a notification, and it leaves the
 * foreground when syncing stops. START_STICKY asks Android to restart the service after it is
 * killed, in which case the intent may be null. Clients in the same process reach the service
 * through LocalBinder.getService.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lanreto.birdiesync.tool.SerializerRegistry;
import com.lanreto.birdiesync.tool.TraceLogger;

import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

public class MainService extends Service implements BooleanListener {
	
	private SynchronizerThread synchronizer;
	private boolean started = false;
	private SerializerRegistry serviceState = new SerializerRegistry();

	/**
	 * This is the object that receives interactions from clients.
	 */
	private final IBinder binder = new LocalBinder();

	@Override
	public void onChanged(boolean status) {
		if (status) {
			long when = System.currentTimeMillis();
			Context context = getApplicationContext();
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
			Notification notification = new Notification(android.R.drawable.stat_notify_sync, "BirdieSync is synchronizing", when);
			try {
				// setLatestEventInfo is looked up and invoked reflectively. If that fails, the
				// error is logged and the notification is still posted without that text.
				Method m = notification.getClass().getMethod("setLatestEventInfo", new Class[] { Context.class, CharSequence.class, CharSequence.class, PendingIntent.class });
				Object o = m.invoke(notification, context, "BirdieSync", null, contentIntent);
			} catch (Exception e) {
				TraceLogger.errorWithException("Impossible to invoke notification.setLatestEventInfo()", e);
			}
			// Id 1 identifies the notification; stopForeground(true) removes it again.
			startForeground(1, notification);
		} else {
			stopForeground(true);
		}
	}
	
	public SynchronizerThread getSynchronizer() {
		return synchronizer;
	}
	
	void startSynchronizer() {
		
		synchronizer = new SynchronizerThread(this);
		// Registered before start, so the listener is in place before the thread runs.
		synchronizer.addSyncStateListener(this);
		synchronizer.start();
	}

	@Override
	public IBinder onBind(Intent i) {
		return binder;
	}

	@Override
	public void onCreate() {

		Thread.currentThread().setName("Main");
		MainApplication2 mainApplication = MainApplication2.getInstance(this, "MainService");
	}

	@Override
	public void onDestroy() {
		TraceLogger.info("Service stopped");
		if (synchronizer != null) {
			synchronizer.removeSyncStateListener(this);
		}
		stopForeground(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Guards against repeated start commands creating a second synchronizer.
		if (!started) {
			TraceLogger.info("Starting service");
			try {
				if (intent == null) {
					TraceLogger.info("Null intent: service may have been restarted, flag = " + flags);
				}
				startSynchronizer();
				
			} catch (Exception e) {
				TraceLogger.errorWithException("Cannot initialize service", e);
				throw new UndeclaredThrowableException(e, "Cannot initialize service");
			}
		}
		// Reached only after a successful start or when already started, since the catch rethrows.
		started = true;
		return START_STICKY;
	}

	public class LocalBinder extends Binder {
		public MainService getService() {
			return MainService.this;
		}
	}
	
}
