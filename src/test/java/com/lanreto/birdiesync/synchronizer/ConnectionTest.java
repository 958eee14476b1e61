package com.lanreto.birdiesync.synchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.tlsserver.ConnectionType;
import app.tlsserver.TlsConnectionFactory;
import com.lanreto.birdiesync.tool.CipherUtil;
import stubs.Device;

/** Connecting: an unreachable host then a retry, host discovery with two hosts, then USB with a second session on the same plug. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	TextView status;

	boolean statusIs(String prefix) throws Exception {
		// Polls the status text for up to 20000 ms until it starts with the prefix.
		return Device.waitUntil(() -> status.getText().toString().startsWith(prefix), 20000);
	}

	/** Answers one discovery probe with one reply per host name. */
	Thread responder(DatagramSocket socket, String... names) {
		Thread thread = new Thread(() -> {
			try {
				// One probe is received into a 16-byte buffer; a longer datagram is cut to that
				// length. Only the probe's sender address is used.
				byte[] buffer = new byte[16];
				DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
				socket.receive(probe);
				for (String name : names) {
					HostDiscoveryResponse response = new HostDiscoveryResponse();
					response.hostname = name;
					IpAddress address = new IpAddress();
					address.ipAddress = "127.0.0.1";
					response.ipAddresses.add(address);
					response.serialize();
					byte[] reply = response.toBytes(true);
					// Each reply goes back to the probe's source address and port.
					socket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
				}
			} catch (Exception e) {
				// Errors are only printed, so a failed reply shows up as a timeout in the waits.
				e.printStackTrace();
			}
		});
		thread.start();
		return thread;
	}

	/** A desktop connects to the app's USB listener on 127.0.0.1:58928. */
	TlsConnectionFactory connectOverUsb() throws Exception {
		TlsConnectionFactory desktop = new TlsConnectionFactory();
		desktop.setHandler(new Handler(Looper.getMainLooper()));
		desktop.connect(ConnectionType.USB, "127.0.0.1", 58928);
		assertTrue(statusIs("Connected via USB"));
		return desktop;
	}

	@Test
	public void unreachableThenRetriedOverUsbAndDiscovered() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The discovery address is stored before powerOn, so the app starts with it.
		app.getSharedPreferences("BirdieSync", Context.MODE_PRIVATE).edit().putString("discoveryAddress", "127.0.0.1").commit();
		Device.powerOn(app);
		MainActivity main = Device.launch(MainActivity.class);
		status = main.findViewById(R.id.status_text);
		assertTrue(statusIs("Disconnected"));

		Preference.getInstance().currentHostAddress = "127.0.0.1";
		Preference.getInstance().userName = "ann";
		// Host and credentials are set in memory only. Nothing is listening yet, so the banner
		// button's attempt must fail.
		Preference.getInstance().userPassword = CipherUtil.hashedKey("secret");
		main.findViewById(R.id.banner_action_button).performClick();
		assertTrue(Device.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000));
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals("Cannot connect to 127.0.0.1", ((TextView) alert.findViewById(R.id.title_text)).getText().toString());
		assertTrue(((TextView) alert.findViewById(R.id.message_text)).getText().toString().startsWith("Cannot connect to 127.0.0.1.\n- "));
		alert.findViewById(R.id.positive_button).performClick();
		assertTrue(statusIs("Disconnected"));
		// The notifier's status must also reach CONNECTION_STATUS_DISCONNECTED; its value is part
		// of the failure message.
		assertTrue("" + main.statusNotifier.getStatus(), Device.waitUntil(() -> main.statusNotifier.getStatus() == ConnectionStatus.CONNECTION_STATUS_DISCONNECTED, 20000));

		TlsConnectionFactory desktop = new TlsConnectionFactory();
		desktop.setHandler(new Handler(Looper.getMainLooper()));
		desktop.initialize();
		desktop.startListening(58927);

		// Discovery: two hosts answer, the user picks the second.
		Preference.getInstance().isHostDiscoveryEnabled = true;
		try (DatagramSocket socket = new DatagramSocket(58929, InetAddress.getByName("127.0.0.1"))) {
			Thread answering = responder(socket, "OFFICE-PC", "HOME-PC");
			main.findViewById(R.id.banner_action_button).performClick();
			assertTrue(Device.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
			AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
			// HOME-PC, the second reply, must be at index 1 of the choice list.
			assertEquals("HOME-PC", choice.getListView().getAdapter().getItem(1));
			Shadows.shadowOf(choice).clickOnItem(1);
			// join waits for the responder to finish before the socket is closed.
			answering.join();
		}
		assertTrue(statusIs("Connected to 127.0.0.1"));
		// A further banner click ends the Wi-Fi session.
		main.findViewById(R.id.banner_action_button).performClick();

		// USB plugged right after the Wi-Fi disconnect; the computer ends the session and connects
		// again with the cable left in.
		Device.plugUsb(app, true);
		assertTrue(statusIs("Waiting for the computer via USB"));
		// The desktop disconnects at once. With the cable still in, the app must go back to
		// waiting.
		connectOverUsb().disconnect();
		assertTrue(statusIs("Waiting for the computer via USB"));
		connectOverUsb();
		Device.plugUsb(app, false);
		assertTrue(statusIs("Disconnected"));
	}
}
