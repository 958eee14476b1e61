/*
 * Sets up change syncing for contact objects by watching the raw contacts URI.
 */
package com.lanreto.birdiesync.synchronizer;

import android.provider.ContactsContract;

import app.sync.core.ObjectType;

public class ContactSynchronizer extends ContentChangeSync {
	
	ContactSynchronizer() {
		super(ObjectType.CONTACT_OBJECT_TYPE);
		addUri(ContactsContract.RawContacts.CONTENT_URI);
	}

}
