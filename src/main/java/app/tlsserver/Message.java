/*
 * Groups a message header, its raw payload bytes and an optional deserialized object; all three
 * are null until set.
 */
package app.tlsserver;

import com.lanreto.birdiesync.tool.XmlSerializable;

public class Message {
	public MessageHeader header = null;

	// Message body
	public byte[] payload = null;
	public XmlSerializable deserialized = null;

	Message() {
	}
}
