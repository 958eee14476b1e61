/*
 * Tracks whether the device counts as plugged in via USB and reports changes to a listener as USB
 * status. Registration reads the current battery state right away. After that, battery broadcasts
 * and a custom "USB plugged" action update pluggedViaUsb on background tasks. The listener hears
 * from battery broadcasts only when the state flips, but hears from every custom action.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;

import androidx.core.content.ContextCompat;

import com.lanreto.birdiesync.tool.TraceLogger;

public class ReachabilityBroadcastReceiverUSB extends BroadcastReceiver {
    /**
     * When true, "plugged" means the battery is charging, whatever the power source.
     */
    boolean serverOverride = false;
    boolean pluggedViaUsb = false;
    ConnectionStatusListener reachabilityListener;

    public ReachabilityBroadcastReceiverUSB(ConnectionStatusListener reachabilityListener) {
        this.reachabilityListener = reachabilityListener;
        registerReceiver();
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(usbPluggedAction);

        // For a battery filter this returns the current sticky battery intent, which sets the
        // initial plugged state before any broadcast arrives.
        Intent intent = ContextCompat.registerReceiver(AndroidHelper.getContext(), this, filter, ContextCompat.RECEIVER_EXPORTED);
        updatePluggedState(intent);
    }

    private void updatePluggedState(Intent intent) {
        if (serverOverride) {
           pluggedViaUsb = (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING);
           return;
        }

        // -1 means the extra was missing; after the warning it falls through to the last branch
        // and clears the USB state.
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        if (plugged == -1) {
            TraceLogger.warning("Cannot get battery manager extra plugged");
        }

        if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
            if (!pluggedViaUsb) {
                TraceLogger.info("Android device is plugged via USB");
            }

            pluggedViaUsb = true;
        }
        else if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == wirelessPlugged) {
            if (pluggedViaUsb) {
                TraceLogger.warning("Device is considered as plugged via USB although battery manager mentioned AC power");
            }
        }
        else {
            if (pluggedViaUsb) {
               TraceLogger.info("Android device is no longer plugged via USB");
            }

            pluggedViaUsb = false;
        }
    }

    public boolean isPlugged() {
        if (pluggedViaUsb) {
            TraceLogger.info("Device is considered as plugged");
        }
        else {
            TraceLogger.info("Device is not considered as plugged");
        }
        return pluggedViaUsb;
    }

    public void setServerOverride(boolean flag) {
        serverOverride = flag;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each broadcast is handled on its own AsyncTask, and pluggedViaUsb is updated there
        // rather than on the main thread.
        new ReachabilityUsbTask().execute(intent);
    }

    private class ReachabilityUsbTask extends AsyncTask<Intent, Integer, Void> {
        @Override
        protected Void doInBackground(Intent... args) {
            try {
                Intent intent = args[0];
                boolean isPluggedPrevious = pluggedViaUsb;

                // The custom action always sets the state and notifies, even when it was already
                // true.
                if (intent.getAction().equals(usbPluggedAction)) {
                     TraceLogger.info("Server signaled that the device is plugged via USB");
                     pluggedViaUsb = true;
                }
                else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                     updatePluggedState(intent);
                     // Only signal a change of the plugged state
                     if (isPluggedPrevious == pluggedViaUsb) {
                         return null;
                     }
                }
                else {
                    return null;
                }

                boolean isJoinable = pluggedViaUsb;

                try {
                    // The plugged state is passed as both flags: plugged gives (true, true) and
                    // unplugged gives (false, false).
                    reachabilityListener.onStatusChanged(SynchronizerBase.ConnectionType.USB, isJoinable, isJoinable);
                }
                catch (Exception e) {
                    TraceLogger.errorWithStack(e);
                }
            } catch (Exception e) {
                TraceLogger.errorWithStack(e);
            }

            return null;
        }
    }

    private static String usbPluggedAction = "com.lanreto.birdiesync.USB_PLUGGED";
    // Must match public static final int BATTERY_PLUGGED_WIRELESS = 1 << 2;
    private static int wirelessPlugged = 1 << 2;
}
