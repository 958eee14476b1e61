/*
 * Frame types; the ordinal is the first header field, so reordering them changes the protocol.
 */
package app.tlsserver;

public enum MessageType {
	MESSAGE_TYPE_RAW,
	MESSAGE_TYPE_SERIALIZED,
	MESSAGE_TYPE_KEEP_ALIVE
}
