/*
 * Walks the main screen's options menu while disconnected. It seeds the providers from a text file
 * through AppRunner, imports two contacts from another account into the app's account, deletes
 * both seeded events, then deletes the Work calendar. pickAccountAndConfirm picks an account row
 * by prefix and confirms twice. resultText waits for the result dialog, reads its message and
 * dismisses it, so each action's dialogs are closed before the next menu item is clicked.
 */
package com.lanreto.birdiesync.synchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppRunner;
import stubs.CalendarProviderStub;
import stubs.Device;

/** The options menu's actions on the main screen, as a user picks them. */
@RunWith(RobolectricTestRunner.class)
public class MenuActionsTest {
	Application app;
	MainActivity activity;

	/**
	 * Counts the account's raw contacts whose deleted flag is 0, so rows marked deleted are left
	 * out.
	 */
	int rawContactCount(String accountName) {
		return app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null,
				"account_name = ? AND deleted = 0", new String[] {accountName}, null).getCount();
	}

	/** The text of the result dialog (ConfirmDialog) once it shows. */
	String resultText() throws Exception {
		// Waits for the latest dialog to be showing and to have a message_text view. That view is
		// what tells the result dialog apart from the pickers.
		assertTrue(Device.waitUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.message_text) != null;
		}, 10000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		String text = ((TextView) dialog.findViewById(R.id.message_text)).getText().toString();
		// The dialog is closed with its positive button before the text is returned.
		dialog.findViewById(R.id.positive_button).performClick();
		return text;
	}

	void pickAccountAndConfirm(String accountName) throws Exception {
		assertTrue(Device.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		int index = 0;
		// Linear scan for the first row that starts with the account name, so rows may carry more
		// text after it.
		while (!picker.getListView().getAdapter().getItem(index).toString().startsWith(accountName))
			index++;
		Shadows.shadowOf(picker).clickOnItem(index);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for a dialog other than the picker, then accepts that confirmation with its
		// positive button.
		Device.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != picker, 10000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void importContactsDeleteEventsAndDeleteACalendar() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Device.powerOn(app);
		activity = Device.launch(MainActivity.class);
		TextView status = activity.findViewById(R.id.status_text);
		// The test waits for Disconnected before using the menu, since the menu refuses its
		// actions while connected.
		assertTrue(Device.waitUntil(() -> status.getText().toString().equals("Disconnected"), 10000));

		Path seed = Files.createTempFile("seed", ".txt");
		// Pipe-separated seed records: two contacts on another account, a Work calendar on the
		// app's account, and two events in it.
		Files.write(seed, Arrays.asList(
				"contact|work@example.org|com.example|Ann|Smith|+1 555 0101|ann@example.org",
				"contact|work@example.org|com.example|Bob|Jones|+1 555 0102|bob@example.org",
				"calendar|BirdieSync|com.lanreto.birdiesync|Work",
				"event|Work|2024-05-06 09:00|2024-05-06 10:00|Standup",
				"event|Work|2024-05-07 09:00|2024-05-07 10:00|Review"));
		AppRunner.seed(app, seed.toString());

		Shadows.shadowOf(activity).clickMenuItem(R.id.contactImport);
		pickAccountAndConfirm("work@example.org");
		String imported = resultText();
		assertTrue(imported, imported.startsWith("2 contacts imported from work@example.org."));
		// Both imported contacts now sit in the app's account, as two non-deleted raw contacts.
		assertEquals(2, rawContactCount("BirdieSync"));

		Shadows.shadowOf(activity).clickMenuItem(R.id.eventDelete);
		pickAccountAndConfirm("BirdieSync");
		assertEquals("2 events deleted from BirdieSync.", resultText());

		Shadows.shadowOf(activity).clickMenuItem(R.id.eventSyncDelete);
		assertTrue(Device.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// The calendar shows zero events because the delete above removed both.
		assertEquals("Work (0 event)", choice.getListView().getAdapter().getItem(0));
		Shadows.shadowOf(choice).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Device.waitUntil(() -> "Calendar Work deleted".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(0, app.getContentResolver().query(Uri.parse("content://" + CalendarProviderStub.AUTHORITY + "/calendars"),
				null, null, null, null).getCount());
	}
}
