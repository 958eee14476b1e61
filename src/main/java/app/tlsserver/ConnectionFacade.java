package app.tlsserver;

import com.lanreto.birdiesync.tool.XmlSerializable;

public class ConnectionFacade {
	ConnectionManager manager;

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
	
	public Message2 receive(ConnectionKind connectionType) throws Exception {
		// Read message
		return manager.getChannel(connectionType).getMessageStream().readMessage();
	}

	public byte[] receiveRaw(ConnectionKind connectionType) throws Exception {
		byte[] data = manager.getChannel(connectionType).getMessageStream().readRaw();
		return data;
	}

	public void sendInt(ConnectionKind connectionType, int value) throws Exception {
		manager.getChannel(connectionType).getMessageStream().writeInt(value);
	}

	public void sendRaw(ConnectionKind connectionType, byte[] data) throws Exception {
		manager.getChannel(connectionType).getMessageStream().writeRaw(data);
	}

	public void sendSerialized(ConnectionKind connectionType, XmlSerializable serializable) throws Exception {
		manager.getChannel(connectionType).getMessageStream().writeSerialized(serializable);
	}
}
