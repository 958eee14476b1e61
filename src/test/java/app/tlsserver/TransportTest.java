/*
 * Runs the app's TLS transport end to end over loopback. One TlsConnectionFactory listens on a
 * free port and a second connects to it as a client; both post to a Handler on the main looper.
 * The tests cover the handshake, messages both ways on the Operation and Notification channels,
 * refusal of a peer with the wrong opening, keep-alive answered then missed, and listening stopped
 * then resumed. setUp starts the listener before each test, and tearDown disconnects both sides
 * before it stops listening.
 */
package app.tlsserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lanreto.birdiesync.message.GetTimeZoneRequest;
import com.lanreto.birdiesync.tool.BinaryStream;
import com.lanreto.birdiesync.tool.SerializerRegistry;
import com.lanreto.birdiesync.tool.XmlSerializable;

/** The app's TLS client against the app's own TLS listener, over loopback. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
	TlsConnectionFactory listener = new TlsConnectionFactory();
	TlsConnectionFactory client = new TlsConnectionFactory();
	int port;

	@Before
	public void setUp() throws Exception {
		XmlSerializable.setRegistry(new SerializerRegistry());
		// Binding port 0 lets the system pick a free port. The socket closes at the end of the
		// block, so the listener can then bind that number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		listener.setHandler(new Handler(Looper.getMainLooper()));
		client.setHandler(new Handler(Looper.getMainLooper()));
		listener.initialize();
		listener.startListening(port);
	}

	@After
	public void tearDown() throws Exception {
		client.disconnect();
		listener.disconnect();
		listener.stopListening();
	}

	void connect() throws Exception {
		client.connect(ConnectionType.WiFi, "127.0.0.1", port);
		// awaitIncoming waits up to 10000 ms and must report an accepted peer before both sides
		// are checked as connected and monitoring.
		assertTrue(listener.awaitIncoming(10000));
		assertTrue(client.isConnected() && client.isMonitoring() && listener.isMonitoring());
	}

	@Test
	public void handshakeThenMessagesBothWaysOnBothChannels() throws Exception {
		connect();
		ConnectionFacade phone = new ConnectionFacade();
		phone.setManager(client);
		ConnectionFacade desktop = new ConnectionFacade();
		desktop.setManager(listener);

		GetTimeZoneRequest request = new GetTimeZoneRequest();
		phone.sendSerialized(ConnectionKind.Operation, request);
		Message received = desktop.receive(ConnectionKind.Operation);
		assertEquals(MessageType.MESSAGE_TYPE_SERIALIZED, received.header.type);
		assertTrue(received.deserialized instanceof GetTimeZoneRequest);

		desktop.sendSerialized(ConnectionKind.Notification, request);
		assertTrue(phone.receive(ConnectionKind.Notification).deserialized instanceof GetTimeZoneRequest);

		desktop.sendRaw(ConnectionKind.Operation, new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, phone.receiveRaw(ConnectionKind.Operation));
		phone.sendInt(ConnectionKind.Notification, 42);
		assertEquals(42, new BinaryStream(desktop.receiveRaw(ConnectionKind.Notification)).readInt());
	}

	@Test
	public void wrongMagicIsRefusedAndARightClientStillConnects() throws Exception {
		TlsSocketConnection stranger = new TlsSocketConnection();
		stranger.connect("127.0.0.1", port);
		BinaryStream bad = new BinaryStream();
		// A single int, 12345, is the stranger's whole opening. The listener must not count it as
		// a connection within 1000 ms, and a real client connecting afterwards shows the listener
		// kept running.
		bad.writeInt(12345);
		stranger.getMessageStream().writeRaw(bad.toByteArray());
		assertFalse(listener.awaitIncoming(1000));
		stranger.close();
		connect();
	}

	@Test
	public void keepAliveAnsweredThenMissed() throws Exception {
		connect();
		// The listener side reads on its own thread because readHeader blocks until the client's
		// keep-alive header arrives. It answers by writing that same header back.
		Thread desktop = new Thread(() -> {
			try {
				MessageStream stream = listener.notificationChannel.getMessageStream();
				MessageHeader header = stream.readHeader();
				stream.writeHeader(header);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		desktop.start();
		client.keepAlive.sendKeepAlive();
		desktop.join();
		assertTrue(client.isConnected());

		// With the listener gone, the next keep-alive gets no answer, and the client must leave
		// both the connected and the monitoring state.
		listener.disconnect();
		client.keepAlive.sendKeepAlive();
		assertFalse(client.isConnected());
		assertFalse(client.isMonitoring());
	}

	@Test
	public void listeningStoppedThenResumed() throws Exception {
		listener.stopListening();
		try {
			// serverStopped is polled for at most 50 × 100 ms, five seconds, before awaitIncoming
			// is expected to throw ListeningStoppedException.
			for (int i = 0; i < 50 && !listener.serverStopped; i++)
				Thread.sleep(100);
			listener.awaitIncoming(1000);
			fail("still listening");
		} catch (ConnectionManager.ListeningStoppedException expected) {
		}
		// Listening restarts on the same port through resumeListening and then startListening, and
		// a new client must be able to connect.
		listener.resumeListening();
		listener.startListening(port);
		connect();
	}
}
