/*
 * Server side of accepting channels. acceptConnection asks the manager whether a request may be
 * taken; if so, it creates and attaches a channel, lets the subclass complete the socket accept,
 * and has the manager handshake and place it. Otherwise the pending socket is rejected, and the
 * return value tells whether the connection was taken.
 */
package app.tlsserver;

import java.io.IOException;

public abstract class ConnectionServer {
	ConnectionManager manager;

	boolean acceptConnection() throws Exception {
		if (manager.canAcceptConnection()) {
			Channel channel = manager.createChannel();
			channel.attach(manager);
			completeAccept(channel);
			manager.installChannel(channel);
			return true;
		} else {
			manager.rejectConnection();
			return false;
		}
	}

	abstract void completeAccept(Channel channel) throws IOException;

	abstract void bind(ConnectionManager cm, int port) throws Exception;

	abstract boolean isBound();
	
	abstract boolean isThreadRunning();
	
	abstract void startListening() throws Exception;

	abstract boolean hasListeningFailed();

	abstract void rejectPendingSocket() throws IOException;

	abstract void stop() throws Exception;

	abstract void abortAccept() throws IOException, InterruptedException;

	public interface ListeningObserver {
		public void onListeningStopped();
	}	
}
