/*
 * Receives system broadcasts, makes sure MainApplication2 is set up for the receiving context, and
 * logs whether power was connected, boot completed or connectivity changed; other actions are not
 * logged.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lanreto.birdiesync.tool.TraceLogger;

public class MainBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {

		// Done first on every broadcast, whatever the action.
		MainApplication2 mainApplication = MainApplication2.getInstance(context, "MainBroadcastReceiver");

		if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
			TraceLogger.info("Power connected");
		} else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			TraceLogger.info("Boot completed");
		} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			TraceLogger.info("Connectivity action");
		} 

		if (!intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) && !intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
			intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION);
		}
	}
}
