package app.tlsserver;

public class MessageHeader {
	public MessageType type;
	
	// Message body length in bytes
	int length;
}
