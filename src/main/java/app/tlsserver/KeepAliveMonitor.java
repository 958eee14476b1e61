/*
 * Periodic liveness check for the notification channel, run on an Android Handler, so setHandler
 * must be called before any scheduling or stopping. Each run sends an empty keep-alive header and
 * waits, with the read timeout set to 30000, for the same header type back. On any failure it
 * disconnects the manager, and it reschedules itself every 5 minutes while a channel is still
 * monitored.
 */
package app.tlsserver;

import android.os.Handler;

import com.lanreto.birdiesync.tool.TraceLogger;

import java.net.SocketTimeoutException;

public class KeepAliveMonitor implements Runnable {
	private ConnectionManager manager;
	private Channel channel;
	private Handler handler;

	KeepAliveMonitor(ConnectionManager cm) {
		this.manager = cm;
	}

	private void scheduleNext() {
		// 5 minutes
		handler.postDelayed(this, 300000);
	}

	synchronized void sendKeepAlive() {
		boolean exceptionRaised = false;

		// Nothing is sent when no channel is monitored or the channel is no longer alive, and such
		// a run does not disconnect.
		if (channel == null || channel.isAlive() != true)
			return;
	
		try {
			TraceLogger.info("Sending keep alive");
			final int timeout = 30000;
			MessageHeader envelope = new MessageHeader();
			MessageType messageType = MessageType.MESSAGE_TYPE_KEEP_ALIVE;
			envelope.type = messageType;
			envelope.length = 0;
			channel.getMessageStream().writeHeader(envelope);
			int previousTimeout = channel.getTimeout();
			// The reply is awaited under the keep-alive timeout, and the channel's own timeout is
			// put back once the header arrives.
			channel.setTimeout(timeout);
			envelope = channel.getMessageStream().readHeader();
			channel.setTimeout(previousTimeout);
			if (envelope.type != messageType)
				throw new Exception("Unexpected keep alive message type = " + envelope.type);
			TraceLogger.info("Keep alive response received");
		} catch (Exception e) {
			TraceLogger.errorWithException("Error while sending or receiving keep alive", e);
			if (e instanceof SocketTimeoutException) {
				TraceLogger.info("Keep alive not answered => closing connection");
			}
			
			exceptionRaised = true;		
		}

		if (exceptionRaised)
		{
			try
			{		
				// disconnect stops monitoring, which clears the channel, so run does not schedule
				// another check after a failure.
				manager.disconnect();
			}catch(Exception e)
			{
				// Safely ignore
			}
		}
	}

	void scheduleImmediately()
	{
		// One chain only: a pending run is replaced, not added to.
		handler.removeCallbacks(this);
		handler.postDelayed(this, 0);
	}

	boolean isMonitoring() {
		return channel!= null;
	}

	void startMonitoring(Channel channel) {
		stopMonitoring();
		this.channel = channel;
		
		scheduleNext();
		TraceLogger.info("Connection monitored");
	}

	void setHandler(Handler handler) {
		this.handler = handler;
	}

	synchronized void stopMonitoring() {
		handler.removeCallbacks(this);
		channel = null;
		TraceLogger.info("Connection not monitored");
	}

	@Override
	public void run() {
		// Send keep alive
		sendKeepAlive();

		// Schedule next one, while a channel is monitored
		if (isMonitoring())
			scheduleNext();
	}
}
