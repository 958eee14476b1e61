/*
 * Kinds of paired channels; the ordinal is sent in the handshake, so their order matters.
 */
package app.tlsserver;

public enum ConnectionKind {
	Operation,
	Notification
}
