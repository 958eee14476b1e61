/*
 * Owns a pair of channels, operation and notification, that share one session and count as
 * connected only while both are alive. As a client, connect opens both with a common session id.
 * As a server, ConnectionServer hands each accepted channel to installChannel, which fills the
 * operation slot first and the notification slot second, then opens the gate that awaitIncoming
 * waits on. Keep-alive monitoring runs on the notification channel, listeners hear of each connect
 * and disconnect, and subclasses supply the concrete server and channel.
 */
package app.tlsserver;

import android.os.Handler;

import com.lanreto.birdiesync.tool.BlockingGate;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.TraceLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ConnectionManager implements ConnectionServer.ListeningObserver {
	/**
	 * Read timeout applied while waiting for a client's handshake request in acceptHandshake.
	 */
	static private int acceptTimeout = 30000;
	
	KeepAliveMonitor keepAlive = new KeepAliveMonitor(this);
	/**
	 * Both flags start in the stopped, rejecting state. awaitIncoming throws
	 * ListeningStoppedException only while serverStopped and incomingRejected are both true.
	 */
	boolean serverStopped = true;
	boolean syncRequested = false;
	boolean incomingRejected = true;
	Channel operationChannel = null;
	Channel notificationChannel = null;
	ConnectionServer server = null;
	boolean authorizationEnabled = true;
	ArrayList <ConnectionListener> listeners = new ArrayList<ConnectionListener>();
	/**
	 * The per-kind locks guard the channel fields and are always taken operation first, then
	 * notification. disconnectLock serializes disconnect and stopChannels, and listenLock
	 * serializes starting, stopping and resuming listening. ReentrantLock lets a thread that
	 * already holds a lock take it again, as connect does during its cleanup disconnect.
	 */
	ReentrantLock operationLock = new ReentrantLock();
	ReentrantLock notificationLock = new ReentrantLock();
	ReentrantLock disconnectLock = new ReentrantLock();
	ReentrantLock listenLock = new ReentrantLock();
	/**
	 * Gate that awaitIncoming waits on. installChannel opens it once both channels are up,
	 * startListening closes it, and stopListening and onListeningStopped abort it.
	 */
	BlockingGate listeningMonitor = new BlockingGate();

	ConnectionManager() {
	}
	
	public void setMonitoring(boolean monitoring)
	{
		// Monitoring always targets the notification channel as it is now, so it must be started
		// after that field is set.
		if (monitoring)
			keepAlive.startMonitoring(notificationChannel);
		else
			keepAlive.stopMonitoring();
	}
	
	public boolean isSyncRequested() {
		return syncRequested;
	}

	public void setSyncRequested(boolean syncRequested) {
		this.syncRequested = syncRequested;
	}

	public void setHandler(Handler handler)
	{
		keepAlive.setHandler(handler);
	}
	
	public void stopListening() throws Exception {
		listenLock.lock();
		try {
			// Set before stopping the server so that any request arriving meanwhile is refused by
			// canAcceptConnection.
			incomingRejected = true;
			if (serverStopped == true)
				TraceLogger.info("Listening is stopped => incoming connections will be rejected");
			else if (server != null) {
				TraceLogger.info("Stopping listening");
				server.stop();
			}
	
			// Abort waiting for incoming connections
			listeningMonitor.abort();
		} finally {
			listenLock.unlock();
		}
	}

	void unlockAll() throws Exception {
		unlock(ConnectionKind.Operation);
		unlock(ConnectionKind.Notification);
	}

	/**
	 * ReentrantLock.unlock throws IllegalMonitorStateException if the calling thread does not hold
	 * the lock, so each call must pair with an earlier lock on the same thread.
	 */
	void unlock(ConnectionKind connectionKind) throws Exception {
		if (connectionKind == ConnectionKind.Operation)
			operationLock.unlock();
		else if (connectionKind == ConnectionKind.Notification)
			notificationLock.unlock();
		else
			throw new Exception("Unrecognized connection type " + connectionKind);
	}

	/**
	 * Returns true at once if both channels are alive, and false if the gate is not opened within
	 * timeOut. It throws ListeningStoppedException when listening is stopped or the gate is
	 * aborted, first aborting the server's pending accept if the server is still running.
	 */
	public boolean awaitIncoming(long timeOut) throws ListeningStoppedException, IOException, InterruptedException {
		// If listening to incoming connections has been stopped => exit
		if (serverStopped && incomingRejected)
			throw new ListeningStoppedException();
		
		// If both channel are already created => exit
		if (isConnected())
			// Connected
			return true;

		try {
			if (listeningMonitor.awaitTimeout(timeOut) != true)
				// Timeout
				return false;
		} catch (BlockingGate.AbortedException e) {
			if (!serverStopped)
				server.abortAccept();
			throw new ListeningStoppedException();
		}
		
		// An opened gate without two alive channels is reported as InterruptedException rather
		// than as success.
		if (isConnected() != true)
			throw new InterruptedException();

		return true;
	}

	public void cancelAccept() throws IOException, InterruptedException {
		if (serverStopped)
			return;
		server.abortAccept();
	}

	/**
	 * Must be called when listening stopped
	 */
	@Override
	public void onListeningStopped() {
		TraceLogger.info("Server listening stopped");
		serverStopped = true;
		listeningMonitor.abort();
	}
	
	/**
	 * Install new channel after both send and receive handshake messages. Accept handshake should
	 * return response upon request.
	 * 
	 * @param channel
	 * @throws Exception
	 */
	void installChannel(Channel channel) throws Exception {
		// For example, with no live channel the newcomer becomes the operation channel. With only
		// the operation channel alive, it becomes the notification channel and completes the pair.
		// In both other cases every existing channel is closed and the newcomer is neither
		// handshaken nor stored.
		boolean operationConnected = false;
		boolean notificationConnected = false;

		// Close any dead channel
		closeDeadChannels();

		// Check existing channels and wait for
		// the missing one
		if (operationChannel != null) {
			// Dead channels are closed and cleared here, so the slot test below sees only live
			// ones.
			operationConnected = operationChannel.isAlive();
			if (operationConnected == false)
			{
				closeChannel(operationChannel, ConnectionKind.Operation);
				operationChannel = null;
			}
		}
			
		if (notificationChannel != null) {
			notificationConnected = notificationChannel.isAlive();
			if (notificationConnected == false)
			{				
				closeChannel(notificationChannel, ConnectionKind.Notification);
				notificationChannel = null;
			}				
		}

		if (operationConnected == false
			&& notificationConnected == false) {
			acceptHandshake(channel);
			operationChannel = channel;
			operationConnected = true;
		} else if (operationConnected == true
				&& notificationConnected == false) {
			acceptHandshake(channel);
			notificationChannel = channel;
			notificationConnected = true;
		} else if (operationConnected == false
				&& notificationConnected == true) {
			// Weird behaviour.
			// One channel closed while other still open.
			// So, let's close everything.
			disconnect();
		} else {
			// Other channel is client already connected. 
			// To accept a new connection, we must disconnect all previous channels.
			disconnect();
		}

		// Monitoring, listeners and the gate are touched only when this call completes the pair.
		if (operationConnected == true && notificationConnected == true) {
			setMonitoring(true);
			for (int i = 0; i < listeners.size(); ++i)
				listeners.get(i).onConnected(this);

			listeningMonitor.setOpen(true);
		}
	}
	
	/**
	 * Only clears the abort, so awaitIncoming can wait again. It does not clear incomingRejected,
	 * so canAcceptConnection keeps refusing until startListening runs.
	 */
	public void resumeListening() {
		listenLock.lock();
		try {
			TraceLogger.info("Authorize listening again");
			// unlock accept
			listeningMonitor.clearAbort();
		} finally {
			listenLock.unlock();
		}
	}
	
	public void startKeepAlive() {
		// Runs a keep-alive check now, replacing any pending one; the handler must already be set.
		keepAlive.scheduleImmediately();
	}

	Channel connectChannel(Channel channel, String sessionId, ConnectionKind connectionKind, ConnectionType connectionType, String address, int port) throws Exception {
		// An existing channel object is closed and reconnected in place; otherwise a new one is
		// created and attached to this manager.
		if (channel != null) {
			TraceLogger.info("Connection exists but is not alive while reconnecting");
			channel.close();
		} else {
			channel = createChannel();
			channel.attach(this);
		}

		// Connect
		channel.connect(address, port);
		// When CalendarCompat is enabled, the channel is used without sending a handshake.
		if (!CalendarCompat.getInstance().enabled)
			sendHandshake(channel, sessionId, connectionKind, connectionType);
		return channel;
	}

	public void connect(ConnectionType connectionType, String address, int port) throws Exception {
		// Check existing connections
		closeDeadChannels();

		lockAll();
		try {
			// Both channels share one random session id, which the handshake carries to the peer.
			String sessionId = UUID.randomUUID().toString();
			operationChannel = connectChannel(operationChannel, sessionId, ConnectionKind.Operation, connectionType, address, port);
			notificationChannel = connectChannel(notificationChannel, sessionId, ConnectionKind.Notification, connectionType, address, port);
			setMonitoring(true);

			for (int i = 0; i < listeners.size(); ++i)
				listeners.get(i).onConnected(this);
		} catch (Exception e) {
			// Any failure closes whatever was opened and then rethrows the original exception; a
			// failure during that cleanup is only logged.
			try {
				TraceLogger.info("An exception occurred while connecting => closing connection");
				disconnect();
			} catch (Exception e2) {
				TraceLogger.errorWithException("An exception occurred while disconnecting", e2);
			}
			throw e;
		} finally {
			// Runs on success and failure alike, so the locks taken above are always released.
			unlockAll();
		}
	}

	void closeDeadChannels() throws Exception {
		lockAll();
		try {
			// Only channels already marked closed by closeChannel are released here; liveness is
			// checked separately with isAlive.
			if (operationChannel != null && operationChannel.isClosed())
			{
				operationChannel.close();
				operationChannel = null;
			}
			if (notificationChannel != null && notificationChannel.isClosed())
			{
				notificationChannel.close();
				notificationChannel = null;
			}
		} finally {
			unlockAll();
		}
	}

	public void disconnect() throws Exception {
		disconnectLock.lock();
		TraceLogger.info("Disconnecting");
		try {
			// Monitoring stops first so that a keep-alive run does not use channels that are being
			// closed.
			setMonitoring(false);
			// The operation channel is closed first, while both fields are still set, so
			// closeChannel notifies listeners. By the time the notification channel closes, the
			// operation field is null, so no second onDisconnected is sent.
			closeChannel(operationChannel, ConnectionKind.Operation);
			operationChannel = null;
			
			closeChannel(notificationChannel, ConnectionKind.Notification);
			notificationChannel = null;
		} finally	{
			disconnectLock.unlock();
		}
	}

	/**
	 * Stop and close errors are logged, not thrown, so the channel is always marked closed. The
	 * mark is set under the kind's lock, which a caller already holding it can take again.
	 */
	void closeChannel(Channel channel, ConnectionKind connectionKind) throws Exception {
		// Used to know if we should inform upper level that disconnection succeeded
		boolean wasConnected = operationChannel != null && notificationChannel != null;

		if (channel != null)
		{
			// Request to stop any client waiting for a read or write
			channel.requestStop();

			try {
				channel.stop();
				channel.close();
			} catch (Exception e) {
				TraceLogger.errorWithException("Error while disconnecting connection", e);
			}

			lock(connectionKind);
			channel.markClosed();
			unlock(connectionKind);
		}

		if (wasConnected) {
			for (int i = 0; i < listeners.size(); ++i)
				listeners.get(i).onDisconnected(this);
		}
	}

	/**
	 * Stops the transports without closing them or clearing the fields, so the channels stay in
	 * place until disconnect runs.
	 */
	public void stopChannels() throws IOException {
		disconnectLock.lock();
		try {
			// Stop operation channel
			if (operationChannel != null)
				operationChannel.stop();
	
			// Stop notification channel
			if (notificationChannel != null)
				notificationChannel.stop();
		} finally	{
			disconnectLock.unlock();
		}
	}

	public void setAuthorizationEnabled(boolean value) {
		authorizationEnabled = value;
	}

	Channel getChannel(ConnectionKind connectionKind) throws Exception {
		switch (connectionKind) {
		case Operation:
			return operationChannel;
		case Notification:
			return notificationChannel;
		default:
			throw new Exception("Cannot return connection: unknown connection type = " + connectionKind);
		}
	}
	
	void sendHandshake(Channel channel, String sessionId, ConnectionKind connectionKind, ConnectionType connectionType) throws Exception {
		HandshakeRequest request = new HandshakeRequest();
		request.sessionId = sessionId;
		request.connectionKind = connectionKind;
		request.connectionType = connectionType;
		// -1 is the timeout value sent to the peer. The response is accepted only when its status
		// is 0.
		request.timeout = -1;		
		MessageStream messageStream = channel.getMessageStream();
		messageStream.writeRaw(request.toBytes());
		
		HandshakeResponse response = HandshakeResponse.parse(messageStream.readRaw());
		if (response == null)
			throw new Exception("Cannot extract handshake response from raw message"); 
		if (response.status != 0)
			throw new Exception("Handshake response is not successful");
	}
	
	void acceptHandshake(Channel channel) throws Exception {
		MessageStream messageStream = channel.getMessageStream();
		// With CalendarCompat enabled, the handshake is reduced to dropping the leading bytes.
		// Otherwise the request is read under acceptTimeout and answered with a default response
		// of status 0.
		if (CalendarCompat.getInstance().enabled)
			// Only the 4 leading bytes of the client's handshake are read and dropped.
			messageStream.readChunk(new byte[4], 4);
		else {
			int savedTimeout = channel.getTimeout();
			channel.setTimeout(acceptTimeout);
			try {
				HandshakeRequest request = HandshakeRequest.parse(messageStream.readRaw());
				if (request == null)
					throw new Exception("Cannot extract handshake request from raw message"); 

				messageStream.writeRaw(new HandshakeResponse().toBytes());
			
			} finally {
				// The channel's previous timeout is restored even when reading the request fails;
				// a failure while restoring it is only logged.
				try {
					channel.setTimeout(savedTimeout);
				} catch (Exception e1) {
					TraceLogger.errorWithException("Could not set back read time out", e1);
				};
			}
		}
	}

	public boolean isConnected() {
		return isChannelAlive(operationChannel) && isChannelAlive(notificationChannel);
	}
	
	boolean isChannelAlive(Channel channel) {
		return channel != null ? channel.isAlive() : false;
	}

	/**
	 * Returns false only while incoming connections are rejected. A request that arrives while
	 * connected disconnects the current pair, logging any error, and is still accepted.
	 */
	boolean canAcceptConnection() {
		// If listening to incoming connections is stopped => exit
		if (incomingRejected == true)
		{
			TraceLogger.info("Connection request received while listening was considered as stopped");
			return false;
		}
	
		// When a new connection request arrives, we disconnect any connected
		if (isConnected()) {
			try {
				TraceLogger.info("Connection request while already connected => disconnecting");
				disconnect();
			} catch (Exception e) {
				TraceLogger.errorWithException("Error while disconnecting before accepting a new connection", e);
			}
		}

		return true;
	}

	public boolean isMonitoring() {
		return keepAlive.isMonitoring();
	}

	public void startListening(int port) throws Exception {
		listenLock.lock();

		try {
			// A bind happens unless the server is stopped but still exists and is bound. In that
			// case only a listening thread that is no longer running is restarted.
			if (serverStopped != true || server == null || server.isBound() == false)
			{
				if (server == null)
					server = createServer();

				// Accept connection
				server.bind(this, port);
				server.startListening();
				serverStopped = false;
			} else {
				// Server is still bound
				// => Restart listening if its thread is not running
				if (server.isThreadRunning() == false){
					TraceLogger.warning("Server thread was not running although server is bound => listen again");
					server.startListening();
					serverStopped = false;
				}
	        }

			TraceLogger.info("Incoming connections can now be accepted");
			// Set only after the server is listening, so canAcceptConnection refuses requests
			// until this point.
			incomingRejected = false;
			// A listener that starts again does not inherit the abort of the stop before it.
			listeningMonitor.clearAbort();
			// Closing the gate makes awaitIncoming wait for the next completed pair.
			listeningMonitor.setOpen(false);
		} finally {
			listenLock.unlock();
		}
	}

	public boolean hasListeningFailed() {
		return server != null ? server.hasListeningFailed() : false;
	}

	void lockAll() throws Exception {
		lock(ConnectionKind.Operation);
		lock(ConnectionKind.Notification);
	}

	void lock(ConnectionKind connectionKind) throws Exception {
		if (connectionKind == ConnectionKind.Operation)
			operationLock.lock();
		else if (connectionKind == ConnectionKind.Notification)
			notificationLock.lock();
		else
			throw new Exception("Unrecognized connection type " + connectionKind);
	}

	public void addListener(ConnectionListener listener) {
		// There is no duplicate check, so a listener added twice is notified twice; listeners are
		// called in registration order.
		listeners.add(listener);
	}

	void rejectConnection() throws IOException {
		server.rejectPendingSocket();
	}

	/**
	 * createChannel is used for both outgoing and accepted channels.
	 */
	abstract ConnectionServer createServer();

	abstract Channel createChannel();

	@SuppressWarnings("serial")
	public class ListeningStoppedException extends Exception {
	}
}
