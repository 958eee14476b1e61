/*
 * Drives the connected app from a simulated desktop. connect boots the app and starts a TLS
 * listener on the main looper. It then fills in the preferences and clicks the banner action until
 * the status reads Connected. Every later exchange runs as a task on one single-thread executor
 * through the shared ConnectionFacade. request sends a serialized message and returns the
 * deserialized reply, while raw sends a byte body built from rawRequest and returns the raw reply
 * as a stream. connect has to run first, since it is what gives the facade its manager.
 */
package com.lanreto.birdiesync.synchronizer;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.lanreto.birdiesync.message.*;
import com.lanreto.birdiesync.tool.BinaryStream;
import com.lanreto.birdiesync.tool.CipherUtil;
import com.lanreto.birdiesync.tool.XmlSerializable;

import app.tlsserver.ConnectionFacade;
import app.tlsserver.ConnectionKind;
import app.tlsserver.TlsConnectionFactory;
import stubs.Device;

/**
 * Test helper: the app started as Android starts it, connected over Wi-Fi to a loopback desktop
 * made of the app's own transport classes; requests go through the app's own dispatch. The app
 * keeps process-wide state, so a class using this has a single test.
 */
public abstract class DesktopSession {
	/**
	 * A single thread keeps each send and its matching receive inside one task, so two exchanges
	 * never interleave on the facade.
	 */
	final ExecutorService desktopThread = Executors.newSingleThreadExecutor();
	ConnectionFacade desktop = new ConnectionFacade();
	MainActivity activity;

	<T> T onDesktop(Callable<T> work) throws Exception {
		Future<T> result = desktopThread.submit(work);
		// Waits up to 20000 ms through Device.waitUntil and fails the test if the work has not
		// finished by then; get afterwards rethrows any exception the work raised, wrapped in an
		// ExecutionException.
		assertTrue("desktop timed out", Device.waitUntil(result::isDone, 20000));
		return result.get();
	}

	XmlSerializable request(XmlSerializable message) throws Exception {
		return onDesktop(() -> {
			desktop.sendSerialized(ConnectionKind.Operation, message);
			return desktop.receive(ConnectionKind.Operation).deserialized;
		});
	}

	BinaryStream raw(BinaryStream body, boolean secondMessage) throws Exception {
		return onDesktop(() -> {
			desktop.sendRaw(ConnectionKind.Operation, body.toByteArray());
			// When secondMessage is set, a second raw frame follows the body before the reply is
			// read.
			if (secondMessage)
				desktop.sendRaw(ConnectionKind.Operation, "offer".getBytes(StandardCharsets.UTF_8));
			return new BinaryStream(desktop.receiveRaw(ConnectionKind.Operation));
		});
	}

	void connect() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Device.powerOn(app);
		activity = Device.launch(MainActivity.class);
		TlsConnectionFactory listener = new TlsConnectionFactory();
		listener.setHandler(new Handler(Looper.getMainLooper()));
		listener.initialize();
		listener.startListening(58927);
		desktop.setManager(listener);
		// Loopback address, matching the listener started above in this same process.
		Preference.getInstance().currentHostAddress = "127.0.0.1";
		Preference.getInstance().userName = "ann";
		Preference.getInstance().userPassword = CipherUtil.hashedKey("secret");
		Preference.getInstance().contactAccounts.add(new AccountIdentity("BirdieSync", "com.lanreto.birdiesync").toSynchronizedAccount());
		// The banner action is clicked only after the preferences are set, so the attempt uses
		// them. The wait then fails the test if the status does not start with Connected within
		// 20000 ms.
		activity.findViewById(R.id.banner_action_button).performClick();
		TextView status = activity.findViewById(R.id.status_text);
		assertTrue(Device.waitUntil(() -> status.getText().toString().startsWith("Connected"), 20000));
	}

	/**
	 * A raw request begins with its type as an int, and callers append the body after it.
	 */
	static BinaryStream rawRequest(int type) {
		BinaryStream stream = new BinaryStream();
		stream.writeInt(type);
		return stream;
	}

}
