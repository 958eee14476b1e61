/*
 * Runs over a session opened by DesktopSession's connect. A SetPreferencesRequest carrying
 * serialized ServerPreference bytes must be answered with code 0 and must update the shared
 * ServerPreference. Values are then cleared in memory and reloaded through PreferenceLoader, which
 * shows that both settings files load. Last, inserting a raw contact under the app's account must
 * send a contact ObjectChangeNotification on the Notification channel.
 */
package com.lanreto.birdiesync.synchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lanreto.birdiesync.message.*;
import com.lanreto.birdiesync.tool.XmlSerializable;

import app.sync.core.ObjectType;
import app.tlsserver.ConnectionKind;
import stubs.Device;

/**
 * Preferences sent by the desktop, and local changes notified to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeNotificationTest extends DesktopSession {
	@Test
	public void preferencesFromTheDesktopAndLocalChangesNotified() throws Exception {
		connect();
		Preference.getInstance().save();
		com.lanreto.birdiesync.object.ServerPreference preference = new com.lanreto.birdiesync.object.ServerPreference();
		preference.contactPictureMaximumSize = 50;
		preference.serialize();
		SetPreferencesRequest preferences = new SetPreferencesRequest();
		preferences.serializedPreferences = preference.toBytes(true);
		SetPreferencesResponse answer = (SetPreferencesResponse) request(preferences);
		assertEquals(0, answer.result.code);
		assertEquals(50, com.lanreto.birdiesync.object.ServerPreference.getInstance().contactPictureMaximumSize);
		// The app's settings and the desktop's preferences keep a file each: both load at a start.
		Preference.getInstance().currentHostAddress = "";
		com.lanreto.birdiesync.object.ServerPreference.getInstance().contactPictureMaximumSize = 25;
		PreferenceLoader.loadPreferences(RuntimeEnvironment.getApplication(), false);
		assertEquals("127.0.0.1", Preference.getInstance().currentHostAddress);
		assertEquals(50, com.lanreto.birdiesync.object.ServerPreference.getInstance().contactPictureMaximumSize);

		// The desktop's receive is submitted to its thread before the insert, so it is already
		// waiting when the change is reported.
		Future<XmlSerializable> notification = desktopThread.submit(() -> desktop.receive(ConnectionKind.Notification).deserialized);
		android.content.ContentValues values = new android.content.ContentValues();
		values.put("account_name", "BirdieSync");
		values.put("account_type", "com.lanreto.birdiesync");
		RuntimeEnvironment.getApplication().getContentResolver().insert(android.provider.ContactsContract.RawContacts.CONTENT_URI, values);
		// waitUntil polls the future for up to 10000 ms.
		assertTrue(Device.waitUntil(notification::isDone, 10000));
		assertEquals(ObjectType.CONTACT_OBJECT_TYPE, ((ObjectChangeNotification) notification.get()).objectType);
	}
}
