/*
 * Binary handshake request that a client sends on each new channel. It holds a fixed magic int, a
 * version string, the session id, the kind and type ordinals and a timeout, in that order.
 */
package app.tlsserver;

import com.lanreto.birdiesync.tool.BinaryStream;

import java.io.UnsupportedEncodingException;

public class HandshakeRequest {
	int magicNumber = 1064865884;
	String version = "1.0.0.0";
	String sessionId;
	ConnectionKind connectionKind;
	ConnectionType connectionType;
	int timeout;
	
	HandshakeRequest() {
	}
	
	/**
	 * Returns null when the leading int is not the expected magic value. An out-of-range kind or
	 * type ordinal throws from the values() lookup.
	 */
	static HandshakeRequest parse(byte[] data) throws Exception {
		BinaryStream stream = new BinaryStream(data);
		HandshakeRequest request = new HandshakeRequest();

		request.magicNumber = stream.readInt();
		if (request.magicNumber != 1064865884)
			return null;

		request.version = stream.readString();
		request.sessionId = stream.readString();
	
		// Connection kind
		int value = stream.readInt();
		request.connectionKind = ConnectionKind.values()[value];

		// Connection type
		value = stream.readInt();
		request.connectionType = ConnectionType.values()[value];

		// Timeout
		value = stream.readInt();
		request.timeout = value;
		
		return request;
	}
	
	/**
	 * Must write fields in the same order that parse reads them.
	 */
	public byte[] toBytes() throws UnsupportedEncodingException {
		BinaryStream stream = new BinaryStream();
		stream.writeInt(magicNumber);
		stream.writeString(version);
		stream.writeString(sessionId);
		stream.writeInt(connectionKind.ordinal());
		stream.writeInt(connectionType.ordinal());
		stream.writeInt(timeout);
		return stream.toByteArray();
	}
}
