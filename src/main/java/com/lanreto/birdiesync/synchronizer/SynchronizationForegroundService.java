/*
 * Foreground service that keeps the app in the data-sync foreground state while synchronizing.
 * startService launches it with startForegroundService. onStartCommand creates a low-importance
 * notification channel if it is missing and promotes the service with an ongoing notification.
 * stopService stops the service only once promotion has happened; otherwise it sets stopRequested,
 * and onStartCommand stops the service right after promoting. Both sides synchronize on the
 * service instance, so the foregroundStarted check and its update cannot interleave.
 */
package com.lanreto.birdiesync.synchronizer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

import com.lanreto.birdiesync.tool.SerializerRegistry;
import com.lanreto.birdiesync.tool.TraceLogger;

import java.lang.reflect.UndeclaredThrowableException;

@TargetApi(29)
public class SynchronizationForegroundService extends Service {
    private SerializerRegistry tracker = new SerializerRegistry();

    /**
     * Set in onCreate; stopService reads it to reach the running service.
     */
    private static SynchronizationForegroundService instance;

    /**
     * Guarded by the instance monitor: it is written in the synchronized onStartCommand and
     * onDestroy and read in stopService's synchronized block.
     */
    private boolean foregroundStarted = false;
	/**
	 * Records a stop that arrived before onStartCommand promoted the service, also before the
	 * service was created again. onStartCommand acts on it once and then clears it.
	 */
	private static volatile boolean stopRequested = false;

    static void startService() {
        TraceLogger.info("Start foreground service");

        Context context = AndroidHelper.getContext();
        Intent intent = new Intent(context, SynchronizationForegroundService.class);
        // A new start outlives the stops made before it.
        stopRequested = false;
        context.startForegroundService(intent);
    }

    /**
     * After startForegroundService the platform expects a startForeground call, so a stop that
     * arrives before promotion is deferred through stopRequested instead of stopping at once.
     */
    static void stopService() {
        TraceLogger.info("Stop foreground service");

        SynchronizationForegroundService current = instance;
        if (current != null) {
            synchronized(current) {
                if (current.foregroundStarted)
                    current.stopSelf();
				else
					stopRequested = true;
            }
        } else
            stopRequested = true;
    }

    public class LocalBinder extends Binder {
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        TraceLogger.info("Foreground service on bind");

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MainApplication2.getInstance(this, "SynchronizationForegroundService");

        TraceLogger.info("Creating foreground service");

        instance = this;
    }

	@Override
	public synchronized void onDestroy() {
        TraceLogger.info("Foreground service destroyed");

		// Also removes the notification; resetting the flag makes a later stopService defer
		// instead of calling stopSelf.
		stopForeground(true);

		foregroundStarted = false;
	}

    @Override
    public synchronized int onStartCommand(Intent intent, final int flags, int startId) {
        // A repeated start command skips the promotion but still sets the flag and honours a
        // pending stop.
        if (!foregroundStarted) {
            TraceLogger.info("Starting foreground service");

            try {
                if (intent == null)
                    TraceLogger.info("Null intent: foreground service may have been restarted, flag = " + flags);

                String NOTIFICATION_CHANNEL_ID = "com.lanreto.birdiesync";

                NotificationManager notificationManager = (NotificationManager)AndroidHelper.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

                // The channel is created only when absent, so an existing channel keeps its
                // settings.
                NotificationChannel channel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
                if (channel == null) {
                    channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "BirdieSync Synchronization Service", NotificationManager.IMPORTANCE_LOW);
                    channel.setLightColor(Color.BLUE);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    channel.setSound(null, null);
                    notificationManager.createNotificationChannel(channel);
                }

                Notification notification = new Notification.Builder(AndroidHelper.getContext(), NOTIFICATION_CHANNEL_ID)
                        .setOngoing(true)
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setColor(Color.parseColor("#000000"))
                        .setContentTitle("BirdieSync")
                        .setContentText("BirdieSync is synchronizing")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build();

                TraceLogger.info("Notification foreground set");
                // Promotes the service with notification id 1 and the data-sync foreground service
                // type.
                ServiceCompat.startForeground(SynchronizationForegroundService.instance, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } catch (Exception ex) {
                TraceLogger.errorWithException("Cannot initialize service", ex);
                // The failure is logged and rethrown unchecked before the flag is set, so
                // foregroundStarted stays false.
                throw new UndeclaredThrowableException(ex, "Cannot initialize service");
            }
        }

		foregroundStarted = true;

		// Acts on a stop that came in before promotion; clearing the flag keeps the next start
		// from stopping at once.
		if (stopRequested) {
			TraceLogger.info("Foreground service was asked to stop before fully started");
			stopSelf();
			stopRequested = false;
		}

        // START_NOT_STICKY: the system does not recreate the service after killing it unless start
        // intents are pending.
        return START_NOT_STICKY;
    }
}
