/*
 * Abstract two-way byte connection that turns a subclass's partial reads and writes into
 * exact-length transfers and exposes them, through an adapter, to a MessageStream built for each
 * instance. Subclasses supply the transport calls, and the manager sets the stop and closed flags
 * while tearing a channel down.
 */
package app.tlsserver;

import java.io.IOException;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public abstract class Channel {	
	/**
	 * Field initializers run in textual order, so this adapter exists before the MessageStream
	 * below is built on it.
	 */
	private ChannelIoAdapter rawIo = new ChannelIoAdapter(this);
	private MessageStream messageStream = new MessageStream(rawIo);
	boolean closed = false;
	boolean stopRequested = false;
	
	Channel() {
	}

	void requestStop() {
		this.stopRequested = true;
	}

	MessageStream getMessageStream() {
		return messageStream;
	}

	void markClosed() {
		this.closed = true;
	}

	boolean isClosed() {
		return closed;
	}

	void readFully(byte[] data, int length) throws Exception {
		int readLen;
		// Loops until exactly length bytes are in. For example, length 10 with reads of 4 then 6
		// ends at offset 10, while any read returning 0 throws instead.
		for (int offset = 0; offset != length; offset += readLen) {
			readLen = readBytes(data, offset, length - offset);
			if (readLen == 0) {
				throw new Exception("Null data read on connection");
			}
		}
	}

	void writeFully(byte[] data, int length) throws Exception {
		for (int offset = 0; offset != length;) {
			int writeLen = writeBytes(data, offset, length - offset);
			if (writeLen == 0) {
				throw new Exception("Null data written on connection");
			}

			offset += writeLen;
		}
	}

	abstract void close() throws IOException;

	abstract void stop() throws IOException;

	abstract void connect(String server, int port) throws IOException, KeyManagementException, NoSuchAlgorithmException;

	abstract int getTimeout() throws SocketException;

	abstract void attach(ConnectionManager cm);

	abstract boolean isAlive();

	abstract int readBytes(byte[] data, int offset, int length) throws Exception;

	abstract void setTimeout(int delay) throws SocketException;

	abstract int writeBytes(byte[] data, int offset, int length) throws Exception;
}
