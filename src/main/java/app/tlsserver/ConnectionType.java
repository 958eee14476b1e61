/*
 * Transport kinds whose ordinal travels in the handshake request, so their order is part of the
 * wire format.
 */
package app.tlsserver;

public enum ConnectionType {
	None,
	Local,
	USB,
	WiFi,
	Cellular
}
