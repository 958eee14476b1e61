/*
 * Public entry point that sends and receives framed messages on the operation or notification
 * channel of a ConnectionManager, which must be set first. Each call looks up the channel for the
 * given kind and delegates to its MessageStream, so that channel must already exist.
 */
package app.tlsserver;

import com.lanreto.birdiesync.tool.XmlSerializable;

public class ConnectionFacade {
	ConnectionManager manager;

	/**
	 * Reports only the operation channel's failed flag, which means the last chunk read or written
	 * there threw. It is false when no operation channel or stream exists.
	 */
	public boolean hasFailed() throws Exception {
		boolean failed = false;
		Channel channel = manager.getChannel(ConnectionKind.Operation);
		if (channel != null)
		{			
			MessageStream payloadReader = channel.getMessageStream();
			if (payloadReader != null)
				failed = payloadReader.isFailed();
		}
		return failed;
	}

	public ConnectionManager getManager() {
		return manager;
	}

	public void setManager(ConnectionManager manager) {
		this.manager = manager;
	}
	
	public Message receive(ConnectionKind connectionKind) throws Exception {
		// Read message
		return manager.getChannel(connectionKind).getMessageStream().readMessage();
	}

	public byte[] receiveRaw(ConnectionKind connectionKind) throws Exception {
		return manager.getChannel(connectionKind).getMessageStream().readRaw();
	}

	public void sendInt(ConnectionKind connectionKind, int value) throws Exception {
		manager.getChannel(connectionKind).getMessageStream().writeInt(value);
	}

	public void sendRaw(ConnectionKind connectionKind, byte[] data) throws Exception {
		manager.getChannel(connectionKind).getMessageStream().writeRaw(data);
	}

	public void sendSerialized(ConnectionKind connectionKind, XmlSerializable serializable) throws Exception {
		manager.getChannel(connectionKind).getMessageStream().writeSerialized(serializable);
	}
}
