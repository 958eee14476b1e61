/*
 * Listens for connectivity-change broadcasts from the moment it is constructed. Each matching
 * broadcast starts a background task that asks the NetworkReachability for connectivity. The task
 * then reports the result's success and cancelled flags to the listener as an OTA status change.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import com.lanreto.birdiesync.tool.TraceLogger;

public class ReachabilityBroadcastReceiverOTA extends BroadcastReceiver {
    NetworkReachability networkSource;
    ConnectionStatusListener reachabilityListener;

    public ReachabilityBroadcastReceiverOTA(
        NetworkReachability networkSource, ConnectionStatusListener reachabilityListener)
    {
        this.networkSource = networkSource;
        this.reachabilityListener = reachabilityListener;
        registerReceiver();
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();

        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Registered on the context from AndroidHelper and marked exported so that system
        // connectivity broadcasts reach it.
        ContextCompat.registerReceiver(AndroidHelper.getContext(), this, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than the connectivity change is ignored.
        if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            return;
        }

        (new ReachabilityOtaTask()).execute();
    }

    private class ReachabilityOtaTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... input) {
            // Runs on the AsyncTask background thread, so both the connectivity check and the
            // listener call happen off the main thread; listener exceptions are only logged.
            ConnectivityResult result = networkSource.checkConnectivity();

            try {
                reachabilityListener.onStatusChanged(
                    SynchronizerBase.ConnectionType.OTA, result.success, result.cancelled);
            }
            catch (Exception e) {
                TraceLogger.errorWithStack(e);
            }

            return null;
        }
    }

}
