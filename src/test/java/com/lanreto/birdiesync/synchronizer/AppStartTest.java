package com.lanreto.birdiesync.synchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/** Started as Android starts it over an older version's settings: account, upgrade and notice. */
	@Test
	public void startedOverAnOlderVersion() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The older version must already be in the preferences when powerOn starts the app.
		app.getSharedPreferences("BirdieSync", Context.MODE_PRIVATE).edit().putString("version", "3.0.0.5").commit();
		Device.powerOn(app);
		MainActivity activity = Device.launch(MainActivity.class);
		TextView status = activity.findViewById(R.id.status_text);
		assertTrue(Device.waitUntil(() -> status.getText().toString().startsWith("Disconnected"), 10000));
		assertEquals(1, AccountManager.get(app).getAccountsByType("com.lanreto.birdiesync").length);
		assertEquals("3.0.0.23", app.getSharedPreferences("BirdieSync", Context.MODE_PRIVATE).getString("version", ""));

		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals("BirdieSync updated", ((TextView) notice.findViewById(R.id.title_text)).getText().toString());
		notice.findViewById(R.id.positive_button).performClick();
		assertTrue(Device.waitUntil(() -> !notice.isShowing(), 10000));
	}
}
