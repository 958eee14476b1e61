package com.lanreto.birdiesync.synchronizer;

/**
 * Whether the device is plugged via USB. Once monitoring, a ReachabilityBroadcastReceiverUSB
 * tells the listener of each change.
 */
public class UsbReachability {
	ReachabilityBroadcastReceiverUSB receiver;
	boolean enabled;

	void startMonitoring(ConnectionStatusListener listener) {
		receiver = new ReachabilityBroadcastReceiverUSB(listener);
		receiver.setServerOverride(enabled);
	}

	/**
	 * When enabled, the battery's charging state counts as plugged.
	 */
	void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (receiver != null)
			receiver.setServerOverride(enabled);
	}

	boolean isConnected() {
		return receiver != null && receiver.isPlugged();
	}
}
