/*
 * Drives the main screen, Settings and About as a user would, against a TLS listener in the same
 * process. startedActivity takes the next intent started from the application or, if there is
 * none, from the given activity. It checks the target class and builds that activity through
 * setup. The test fills in Settings and ticks the app's contact account in legacy mode before
 * saving. It then checks the saved preference file, opens and closes About, waits for the
 * connection and expects a menu action to be refused.
 */
package com.lanreto.birdiesync.synchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.tlsserver.TlsConnectionFactory;
import stubs.Device;

/** The main screen, Settings and About, as a user works them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	Application app;

	<T extends Activity> T startedActivity(Activity from, Class<T> type) {
		// Intents started through the application are checked before the activity's own.
		Intent started = Shadows.shadowOf(app).getNextStartedActivity();
		if (started == null)
			started = Shadows.shadowOf(from).getNextStartedActivity();
		// The test fails if the started intent targets a different class.
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup().get();
	}

	@Test
	public void settingsAboutAndTheMenuWhileConnected() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Device.powerOn(app);
		MainActivity main = Device.launch(MainActivity.class);
		TextView status = main.findViewById(R.id.status_text);
		assertTrue(Device.waitUntil(() -> status.getText().toString().equals("Disconnected"), 10000));

		TlsConnectionFactory desktop = new TlsConnectionFactory();
		desktop.setHandler(new Handler(Looper.getMainLooper()));
		desktop.initialize();
		// The listener starts before Settings are saved, so the connection attempt that saving
		// starts can reach it.
		desktop.startListening(58927);
		main.findViewById(R.id.connect_button).performClick();
		SettingActivity settings = startedActivity(main, SettingActivity.class);
		TextView warning = settings.findViewById(R.id.networkWarningLabel);
		((EditText) settings.findViewById(R.id.editAddressName)).setText("127.0.0.1");
		((EditText) settings.findViewById(R.id.editAddressSecondaryKey)).setText("secret");
		// With the address and key filled in but no user name, the warning asks for the name and
		// Save stays disabled.
		assertEquals("Enter the user name", warning.getText().toString());
		assertFalse(settings.findViewById(R.id.saveButton).isEnabled());
		((EditText) settings.findViewById(R.id.editAddressPort)).setText("ann");
		assertTrue(settings.findViewById(R.id.saveButton).isEnabled());

		// Legacy mode shows the account tabs: the app's account is ticked and becomes the default;
		// the simple mode is kept.
		((CheckBox) settings.findViewById(R.id.checkBoxAdvanced)).performClick();
		ListView contacts = settings.findViewById(R.id.accountPickerContact);
		// A ListView creates its row views only once it is measured and laid out, so getChildCount
		// has rows to walk after this.
		contacts.measure(0, 0);
		contacts.layout(0, 0, 480, 800);
		for (int row = 0; row < contacts.getChildCount(); row++) {
			TextView name = contacts.getChildAt(row).findViewById(R.id.account_name);
			// Only the row whose account_name reads BirdieSync gets its checkbox clicked.
			if (name != null && name.getText().toString().equals("BirdieSync"))
				((CheckBox) contacts.getChildAt(row).findViewById(R.id.account_checkbox)).performClick();
		}
		((CheckBox) settings.findViewById(R.id.checkBoxAdvanced)).performClick();
		settings.findViewById(R.id.saveButton).performClick();
		assertTrue(settings.isFinishing());
		assertEquals("127.0.0.1", Preference.getInstance().currentHostAddress);
		assertEquals("BirdieSync", Preference.getInstance().defaultContactAccount.name);
		// Reads Preferences.xml back from the files directory to check that the address reached
		// the file, not only the in-memory preference.
		String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "Preferences.xml").toPath()));
		assertTrue(saved.contains("<currentHostAddress>127.0.0.1</currentHostAddress>"));

		main.findViewById(R.id.about_button).performClick();
		AboutActivity about = startedActivity(main, AboutActivity.class);
		assertEquals("BirdieSync 3.0.0.23", ((TextView) about.findViewById(R.id.version_text)).getText().toString());
		about.findViewById(R.id.close_button).performClick();
		assertTrue(about.isFinishing());

		// Connected: the menu refuses its actions with an alert.
		// Saving the settings connected the app.
		assertTrue(Device.waitUntil(() -> status.getText().toString().startsWith("Connected"), 20000));
		// While connected, the import menu item shows an alert instead of running.
		Shadows.shadowOf(main).clickMenuItem(R.id.contactImport);
		assertTrue(Device.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals("Disconnect from the computer to use this menu.", ((TextView) alert.findViewById(R.id.message_text)).getText().toString());
	}
}
