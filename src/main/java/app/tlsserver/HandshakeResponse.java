/*
 * Handshake reply made of a status int and two strings. A default instance carries status 0, which
 * the sending side treats as success, and toBytes writes fields in the order parse reads them.
 */
package app.tlsserver;

import java.io.UnsupportedEncodingException;

import com.lanreto.birdiesync.tool.BinaryStream;

public class HandshakeResponse {
	String info = "";
	String details = "";
	int status = 0;

	HandshakeResponse() {
	}

	static HandshakeResponse parse(byte[] data) throws Exception {
		BinaryStream stream = new BinaryStream(data);
		HandshakeResponse response = new HandshakeResponse();
		response.status = stream.readInt();
		response.info = stream.readString();
		response.details = stream.readString();
		return response;
	}
	
	public byte[] toBytes() throws UnsupportedEncodingException {
		BinaryStream stream = new BinaryStream();
		stream.writeInt(status);
		stream.writeString(info);
		stream.writeString(details);
		return stream.toByteArray();
	}	
}
