package com.lanreto.birdiesync.synchronizer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanreto.birdiesync.tool.StringUtils;

/**
 * Whether the device has a network and whether it is the mobile one. Once monitoring, a
 * ReachabilityBroadcastReceiverOTA tells the listener of each connectivity change.
 */
public class NetworkReachability {
	StatusNotifier callback;
	String host = "";
	ReachabilityBroadcastReceiverOTA receiver;

	NetworkReachability(StatusNotifier callback) {
		this.callback = callback;
	}

	static NetworkInfo activeNetwork() {
		ConnectivityManager manager = (ConnectivityManager) AndroidHelper.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	static boolean isMobileNetwork() {
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	static String getNetworkStateName() {
		NetworkInfo network = activeNetwork();
		return network == null ? "none" : network.getTypeName() + " " + network.getState();
	}

	void setHost(String host) {
		this.host = host;
	}

	/**
	 * success: a network is connected; cancelled: a host is set to reach over it.
	 */
	ConnectivityResult checkConnectivity() {
		ConnectivityResult result = new ConnectivityResult();
		NetworkInfo network = activeNetwork();
		result.success = network != null && network.isConnected();
		result.cancelled = result.success && !StringUtils.isNullOrEmpty(host);
		result.warningShown = true;
		return result;
	}

	void startMonitoring(String host, ConnectionStatusListener listener) {
		this.host = host;
		receiver = new ReachabilityBroadcastReceiverOTA(this, listener);
	}
}
