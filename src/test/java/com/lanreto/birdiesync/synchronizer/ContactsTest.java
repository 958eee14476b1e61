/*
 * Drives the contacts adapter through ObjectSyncHandler. A sample contact is written at account
 * level and read back field by field. A folder sync must then find it with a checksum equal to the
 * write result's data. The contact is then updated with a new number and no photo and deleted, and
 * deleting an unknown id must fail. The group test creates and renames a group, checks the
 * category and the fallback file-as name of contacts written into it, and writes a contact without
 * a file-as name in legacy mode.
 */
package com.lanreto.birdiesync.synchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lanreto.birdiesync.message.ContactContext;
import com.lanreto.birdiesync.object.Contact;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.SyncDate;

import app.sync.core.HierarchyLevel;
import app.sync.core.NameDisplayOrder;
import app.sync.core.ObjectType;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	ObjectSyncHandler handler;
	ContactProviderSynchronizer contacts;
	AccountIdentity account = HandlerSetup.ACCOUNT;

	@Before
	public void setUp() {
		handler = HandlerSetup.open(ObjectType.CONTACT_OBJECT_TYPE);
		contacts = (ContactProviderSynchronizer) handler.getAdapter();
		ContactContext context = new ContactContext();
		context.displayNameMode = NameDisplayOrder.FirstNameLastName;
		// Before each test, the adapter's deleteItem is given a ContactContext with
		// first-name-last-name order. Accounts are then refreshed on both the account synchronizer
		// and the controller.
		contacts.deleteItem(context);
		ContactAccountSynchronizer.refreshAccounts(true);
		contacts.getController().refreshAccounts();
	}

	Contact sample() {
		Contact contact = new Contact();
		contact.firstName = "Ada";
		contact.lastName = "Lovelace";
		contact.mobileTelephoneNumber = "+44 20 1234";
		contact.email1Address = "ada@example.org";
		contact.homeAddressStreet = "12 Engine Row";
		contact.homeAddressCity = "London";
		contact.companyName = "Analytical";
		contact.category = "Family";
		// The birthday is midnight UTC and is compared later through its UTC text.
		contact.birthday = SyncDate.parseOrNull("1815-12-10 00:00:00.000 UTC");
		contact.photo = new byte[] {1, 2, 3, 4};
		return contact;
	}

	Contact read(long id) throws Exception {
		return (Contact) handler.createFromObject(HierarchyLevel.Account, account.describe(), null, id).object;
	}

	@Test
	public void contactWrittenReadListedUpdatedAndDeleted() throws Exception {
		Contact contact = sample();
		ObjectSyncHandler.CreateResult created = handler.createObject(HierarchyLevel.Account, account.describe(), null, -1, contact, true);
		assertTrue(created.valid);

		Contact read = read(created.id);
		// getField finds only public fields, so each listed name must be a public member of
		// Contact.
		for (String field : new String[] {"firstName", "lastName", "mobileTelephoneNumber", "email1Address",
				"homeAddressStreet", "homeAddressCity", "companyName", "category"})
			assertEquals(field, Contact.class.getField(field).get(contact), Contact.class.getField(field).get(read));
		assertEquals(contact.birthday.formatUtc(), read.birthday.formatUtc());
		assertArrayEquals(contact.photo, read.photo);

		// A sync of the account right after the write must count exactly the one new contact.
		int count = handler.syncFolder(HierarchyLevel.Account, account.describe(), null, false, true);
		assertEquals(1, count);
		SyncItem item = handler.nextItem();
		assertEquals(created.id, item.id);
		// The checksum the sync lists must equal the data returned when the contact was written.
		assertArrayEquals(created.result.data, item.checksum);
		handler.commit();

		read.mobileTelephoneNumber = "+44 20 9999";
		read.photo = null;
		// Passing created.id with false rewrites the same contact, and setting photo to null must
		// remove the stored photo.
		ObjectSyncHandler.CreateResult updated = handler.createObject(HierarchyLevel.Account, account.describe(), null, created.id, read, false);
		assertEquals(created.id, updated.id);
		Contact again = read(created.id);
		assertEquals("+44 20 9999", again.mobileTelephoneNumber);
		assertNull(again.photo);
		// The write result's data must change along with the contact.
		assertTrue(!java.util.Arrays.equals(created.result.data, updated.result.data));

		handler.deleteObject(created.id);
		assertEquals(0, handler.syncFolder(HierarchyLevel.Account, account.describe(), null, false, true));
		try {
			handler.deleteObject(created.id + 100);
			fail("unknown id deleted");
		} catch (Exception expected) {
		}
	}

	@Test
	public void groupCreatedAndRenamed() throws Exception {
		// At Group level, createFolder makes a group under the account, and createAccount given
		// the group's id renames it.
		FolderHandler.ItemDetail group = contacts.createFolder(HierarchyLevel.Group, account.describe(), "Friends", null, null);
		assertNotNull(group.folderId);
		FolderHandler.ItemResult renamed = contacts.createAccount(HierarchyLevel.Group, group.folderId, "Best friends", null, null);
		assertEquals("Best friends", renamed.name);
		Contact contact = sample();
		contact.category = "Best friends";
		// An empty first name, and then a null one, must both give a file-as name of just the last
		// name.
		contact.firstName = "";
		long id = handler.createObject(HierarchyLevel.Group, group.folderId, null, -1, contact, true).id;
		assertEquals("Best friends", read(id).category);
		assertEquals("Lovelace", read(id).fileAs);
		contact.firstName = null;
		assertEquals("Lovelace", read(handler.createObject(HierarchyLevel.Group, group.folderId, null, -1, contact, true).id).fileAs);

		// In legacy mode a contact without a file-as name is written too.
		CalendarCompat.getInstance().setEnabled(true);
		contact.fileAs = null;
		assertTrue(handler.createObject(HierarchyLevel.Account, account.describe(), null, -1, contact, true).valid);
		// Legacy mode is a shared setting, so it is switched off again before the test ends.
		CalendarCompat.getInstance().setEnabled(false);
	}
}
