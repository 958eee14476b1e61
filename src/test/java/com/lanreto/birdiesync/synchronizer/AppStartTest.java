package com.lanreto.birdiesync.synchronizer;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startedAsAndroidStartsItTheMainScreenGetsTheSynchronizer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Device.boot(app);
		Device.grantPermissions(app);
		Device.runScheduledJobs(app);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		Device.answerPermissionRequest(activity);
		TextView status = activity.findViewById(R.id.status_text);
		assertTrue(status.getText().toString(), Device.waitUntil(() -> status.getText().length() > 0, 10000));
		System.out.println("STATUS " + status.getText());

		app.tlsserver.TlsConnectionFactory desktop = new app.tlsserver.TlsConnectionFactory();
		desktop.setHandler(new android.os.Handler(android.os.Looper.getMainLooper()));
		desktop.initialize();
		desktop.startListening(58927);
		Preference.getInstance().currentHostAddress = "127.0.0.1";
		Preference.getInstance().userName = "ann";
		Preference.getInstance().userPassword = com.lanreto.birdiesync.tool.CipherUtil.hashedKey("secret");
		activity.findViewById(R.id.banner_action_button).performClick();
		assertTrue(status.getText().toString(), Device.waitUntil(() -> desktop.isConnected(), 10000));
		assertTrue(status.getText().toString(), Device.waitUntil(() -> status.getText().toString().startsWith("Connected"), 10000));
		System.out.println("STATUS " + status.getText());
		desktop.disconnect();
		assertTrue(status.getText().toString(), Device.waitUntil(() -> !status.getText().toString().startsWith("Connected"), 10000));
		System.out.println("STATUS " + status.getText());
		desktop.stopListening();
	}
}
