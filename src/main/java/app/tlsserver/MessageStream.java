/*
 * Frames messages over a FrameChannel as an 8-byte header, holding a type ordinal and the body
 * length, followed by the body. Raw messages carry bytes as given, serialized ones carry an
 * XmlSerializable payload that readMessage deserializes, and keep-alive headers are written and
 * read on their own. Every chunk read or write first clears the failed flag and sets it on
 * exception, so the flag describes only the most recent transfer.
 */
package app.tlsserver;

import com.lanreto.birdiesync.tool.BinaryCodec;
import com.lanreto.birdiesync.tool.XmlSerializable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class MessageStream {
	private static final int BODY_CHUNK_SIZE = 65536;

	boolean failed;
	private FrameChannel io;

	MessageStream(FrameChannel stream){
		this.io = stream;
	}

	public boolean isFailed() { 
		return failed;
	}
	
	byte[] serializeHeader(MessageHeader envelope)
	{
		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		BinaryCodec.writeInt(writer, envelope.type.ordinal());
		BinaryCodec.writeInt(writer, envelope.length);
		return writer.toByteArray();
	}
	
	void readChunk(byte[] data, int length) throws Exception {
		failed = false;
		try
		{
			io.read(data, length);
		}catch(Exception e)
		{
			failed = true;
			throw e;
		}
	}

	public Message readMessage() throws Exception {
		Message message = readEnvelope();

		// Deserialize message depending on its type
		MessageType messageType = message.header.type;
		if (messageType == MessageType.MESSAGE_TYPE_SERIALIZED) {
			message.deserialized = XmlSerializable.deserializeBytes(message.payload);
		} else if (messageType != MessageType.MESSAGE_TYPE_RAW) {
			throw new Exception("Unrecognized regular message type received = " + message.header.type);	
		}

		return message;
	}

	/**
	 * Bodies up to 65536 bytes are read in one allocation. Longer ones arrive in chunks of at most
	 * that size, for example 150000 bytes as 65536, 65536 and 18928, so memory grows only with
	 * data actually received. A negative length is rejected.
	 */
	byte[] readBody(MessageHeader envelope) throws Exception {
		int length = envelope.length;
		if (length < 0)
			throw new Exception("Invalid message length received = " + length);

		if (length <= BODY_CHUNK_SIZE) {
			byte[] data = new byte[length];
			readChunk(data, data.length);
			return data;
		}

		// Grow the body as data actually arrives
		ByteArrayOutputStream body = new ByteArrayOutputStream(BODY_CHUNK_SIZE);
		byte[] chunk = new byte[BODY_CHUNK_SIZE];
		for (int remaining = length; remaining > 0;) {
			int size = Math.min(remaining, chunk.length);
			readChunk(chunk, size);
			body.write(chunk, 0, size);
			remaining -= size;
		}
		return body.toByteArray();
	}

	MessageHeader readHeader() throws Exception {
		// Read envelope
		byte[] envelopeBytes = new byte[8];		
		readChunk(envelopeBytes, envelopeBytes.length);
		ByteArrayInputStream reader = new ByteArrayInputStream(envelopeBytes);
		MessageHeader envelope = new MessageHeader();
		int ordinal = BinaryCodec.readInt(reader);
		envelope.type = MessageType.values()[ordinal];
		envelope.length = BinaryCodec.readInt(reader);
		return envelope;
	}

	public byte[] readRaw() throws Exception {
		// Read message
		Message message = readMessage();
		// A serialized message has already been deserialized by readMessage before it is rejected
		// here.
		if (message.header.type != MessageType.MESSAGE_TYPE_RAW)
			throw new Exception("Unexpected raw message type received = " + message.header.type);

		return message.payload;
	}

	Message readEnvelope() throws Exception {
		Message message = new Message();
		message.header = readHeader();
		message.payload = readBody(message.header);
		return message;
	}

	void writeChunk(byte[] data, int length) throws Exception {
		failed = false;
		try {			
			io.write(data, length);
		} catch(Exception e) {
			failed = true;
			throw e;
		}
	}

	/**
	 * Sends the encoded int as a raw message, so the peer reads it with readRaw.
	 */
	public void writeInt(int value) throws Exception {
		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		BinaryCodec.writeInt(writer, value);
		writeRaw(writer.toByteArray());
	}

	void writeHeader(MessageHeader envelope) throws Exception {
		byte[] envelopeBytes = serializeHeader(envelope);
		writeChunk(envelopeBytes, envelopeBytes.length);
	}

	public void writeRaw(byte[] message) throws Exception {
		MessageHeader envelope = new MessageHeader();
		envelope.type = MessageType.MESSAGE_TYPE_RAW;
		envelope.length = message.length;
		
		writeHeader(envelope);
		writeChunk(message, message.length);
	}

	public void writeSerialized(XmlSerializable message) throws Exception {
		message.serialize();

		// The first 8 bytes of the returned array are used as room for the header. The body length
		// excludes them and the header bytes are copied over them, so header and body go out in
		// one write.
		byte[] allData = message.toBytesOffset(8, true);

		MessageHeader envelope = new MessageHeader();
		envelope.type = MessageType.MESSAGE_TYPE_SERIALIZED;
		envelope.length = allData.length - 8;
		
		byte[] envelopeBytes = serializeHeader(envelope);
		System.arraycopy(envelopeBytes, 0, allData, 0, 8);
		writeChunk(allData, allData.length);
	}
}
