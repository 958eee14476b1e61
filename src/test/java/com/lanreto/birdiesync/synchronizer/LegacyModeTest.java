/*
 * Saves Settings with legacy mode ticked and no address, then checks that the main status settles
 * on Disconnected. Next it simulates a USB plug and a legacy desktop: two plain sockets connect to
 * 58928 and each writes four zero bytes. The status must then read Connected via USB, all within
 * 10000 ms per wait.
 */
package com.lanreto.birdiesync.synchronizer;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.CheckBox;
import android.widget.TextView;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Device;

/** Legacy mode saved with no computer address: the app stays up, and USB connects. */
@RunWith(RobolectricTestRunner.class)
public class LegacyModeTest {
	@Test
	public void noAddressWaitsAndUsbConnects() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Device.powerOn(app);
		MainActivity main = Device.launch(MainActivity.class);
		TextView status = main.findViewById(R.id.status_text);
		SettingActivity settings = Device.launch(SettingActivity.class);
		((CheckBox) settings.findViewById(R.id.checkBoxAdvanced)).setChecked(true);
		settings.findViewById(R.id.saveButton).performClick();
		assertTrue(settings.isFinishing());
		assertTrue(Device.waitUntil(() -> status.getText().toString().equals("Disconnected"), 10000));

		// A legacy desktop: plain sockets, the 4-byte handshake alone.
		Device.plugUsb(app, true);
		assertTrue(Device.waitUntil(() -> status.getText().toString().startsWith("Waiting for the computer via USB"), 10000));
		// Two connections, named for the operation and notification channels, are opened in that
		// order. Both are held open until the status check has passed.
		try (Socket operation = new Socket("127.0.0.1", 58928); Socket notification = new Socket("127.0.0.1", 58928)) {
			operation.getOutputStream().write(new byte[4]);
			notification.getOutputStream().write(new byte[4]);
			assertTrue(Device.waitUntil(() -> status.getText().toString().equals("Connected via USB"), 10000));
		}
	}
}
