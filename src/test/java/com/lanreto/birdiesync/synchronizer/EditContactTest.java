/*
 * Exercises the contact edit screen against the contacts provider. rawContact writes a raw contact
 * with a given name and a mobile number, data reads back one column of a raw contact's data row,
 * and find walks the view tree for an EditText that passes a test. The single test covers three
 * cases in turn. It edits an app contact opened by ACTION_EDIT, keeps the edit across a recreate,
 * adds a birthday and saves. It then saves a contact built from INSERT extras, and finally opens
 * another account's contact and expects a refusal dialog.
 */
package com.lanreto.birdiesync.synchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.Device;

/** The edit contact screen as the contacts app opens it: EDIT of an app contact, INSERT, another account's contact. */
@RunWith(RobolectricTestRunner.class)
public class EditContactTest {
	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Inserts the raw contact first, then reuses its parsed id as RAW_CONTACT_ID for two data
	 * rows: a StructuredName with the given name and a mobile Phone.
	 */
	long rawContact(String accountName, String accountType, String givenName, String phone) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
		values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
		long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values));
		// Cleared so the account columns are not written into the data row.
		values.clear();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.GIVEN_NAME, givenName);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		values.clear();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, phone);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		return id;
	}

	String data(long rawContactId, String mimeType, String column) {
		try (Cursor cursor = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {column},
				ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
				new String[] {String.valueOf(rawContactId), mimeType}, null)) {
			// Only the first matching row is read, and null comes back when the contact has no row
			// of that MIME type.
			return cursor.moveToNext() ? cursor.getString(0) : null;
		}
	}

	/**
	 * Pre-order and depth first: the view itself is tested before its children. It returns the
	 * first match in child order, or null when nothing in the subtree passes.
	 */
	static EditText find(View view, Predicate<EditText> test) {
		if (view instanceof EditText && test.test((EditText) view))
			return (EditText) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = find(((ViewGroup) view).getChildAt(i), test);
				if (found != null)
					return found;
			}
		return null;
	}

	EditContactActivity open(Intent intent) {
		return Robolectric.buildActivity(EditContactActivity.class, intent).setup().get();
	}

	@Test
	public void editInsertAndOtherAccount() throws Exception {
		Device.powerOn(app);

		// An app contact: the phone number and the birthday changed and saved.
		long ada = rawContact("BirdieSync", "com.lanreto.birdiesync", "Ada", "111");
		// The controller is kept, not just the activity, so recreate can be called on it below.
		ActivityController<EditContactActivity> screen = Robolectric.buildActivity(EditContactActivity.class,
			new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ada))).setup();
		find(screen.get().findViewById(R.id.edit_fields), text -> text.getText().toString().equals("111")).setText("222");
		// Recreating after the phone field changed checks that the unsaved edit survives. Every
		// later lookup uses the new activity and its views.
		EditContactActivity edit = screen.recreate().get();
		View root = edit.findViewById(R.id.edit_fields);
		assertEquals("Ada", find(root, text -> "First name".contentEquals(text.getHint())).getText().toString());
		assertEquals("222", find(root, text -> text.getInputType() == android.text.InputType.TYPE_CLASS_PHONE).getText().toString());
		// The Birthday field is looked up only after this menu item is clicked.
		Shadows.shadowOf(edit).clickMenuItem(R.id.edit_all_fields);
		find(root, text -> "Birthday".contentEquals(text.getHint())).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so 4 is May, and the stored START_DATE is
		// checked below to start with 1990-05-17.
		picker.updateDate(1990, 4, 17);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Runs pending main-looper work after the date is set and before the save is clicked.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Shadows.shadowOf(edit).clickMenuItem(R.id.edit_save);
		assertTrue(edit.isFinishing());
		assertEquals("222", data(ada, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
		// Only the prefix is checked, so anything stored after the date still passes.
		assertTrue(data(ada, Event.CONTENT_ITEM_TYPE, Event.START_DATE).startsWith("1990-05-17"));
		// The given name was never touched on the screen and still reads Ada after the save.
		assertEquals("Ada", data(ada, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME));

		// INSERT with extras creates an app contact.
		Intent insert = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
			.putExtra(ContactsContract.Intents.Insert.NAME, "Grace Hopper")
			.putExtra(ContactsContract.Intents.Insert.PHONE, "333");
		EditContactActivity created = open(insert);
		Shadows.shadowOf(created).clickMenuItem(R.id.edit_save);
		assertTrue(created.isFinishing());
		long grace;
		// The new raw contact is found by its given name. The NAME extra "Grace Hopper" is
		// expected to be stored split, as given name Grace and family name Hopper.
		try (Cursor cursor = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data.RAW_CONTACT_ID},
				StructuredName.GIVEN_NAME + " = 'Grace'", null, null)) {
			assertTrue(cursor.moveToNext());
			grace = cursor.getLong(0);
		}
		assertEquals("Hopper", data(grace, StructuredName.CONTENT_ITEM_TYPE, StructuredName.FAMILY_NAME));
		assertEquals("333", data(grace, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
		// The inserted contact must belong to the app's own account.
		assertTrue(new ContactProviderSynchronizer().isBirdieSyncContact(grace));

		// Another account's contact is refused.
		long other = rawContact("owner@example.com", "com.google", "Bob", "444");
		// This contact is opened by a RawContacts URI, not a Contacts URI as in the first case.
		open(new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, other)));
		// The refusal shows as the latest alert dialog, and only its title is checked.
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Not a BirdieSync contact", Shadows.shadowOf(refused).getTitle().toString());
	}
}
