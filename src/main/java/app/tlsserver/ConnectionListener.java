/*
 * Callbacks raised by ConnectionManager when both channels become connected, or when a connected
 * pair is closed.
 */
package app.tlsserver;

public interface ConnectionListener {
	void onDisconnected(ConnectionManager sender);
	void onConnected(ConnectionManager sender);
}
