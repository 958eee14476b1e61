/*
 * Adapts a Channel to FrameChannel so MessageStream reads and writes either move the full
 * requested length or throw.
 */
package app.tlsserver;

public class ChannelIoAdapter extends FrameChannel {
	private Channel channel;
	
	ChannelIoAdapter(Channel channel){
		this.channel = channel;
	}
	
	@Override
	void read(byte[] message, int length) throws Exception {
		channel.readFully(message, length);
	}
	
	@Override
	void write(byte[] message, int length) throws Exception {
		channel.writeFully(message, length);
	}
}
