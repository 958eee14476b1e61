/*
 * Finds the device's default contact account and maintains contacts-provider settings rows for
 * accounts. The result is cached in a static field that loadDefaultAccount fills once through
 * findStockAccount. That method tries a vendor account lookup, then a probe that inserts and reads
 * back a contact with no account, then another vendor's account types, and saves ungrouped-visible
 * settings for what it finds. Instance methods build SQL selections on the raw-contact account
 * columns. They also collect accounts present in raw contacts, groups or settings that the account
 * manager does not list.
 */
package com.lanreto.birdiesync.synchronizer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;

import app.sync.core.ObjectType;
import com.lanreto.birdiesync.tool.StringUtils;
import com.lanreto.birdiesync.tool.TraceLogger;

import java.util.ArrayList;

public class ContactAccountSynchronizer extends SyncAccountBase 
{
	
	/**
	 * Null means the lookup has not run yet. The volatile modifier makes the value stored by
	 * loadDefaultAccount visible to other threads.
	 */
	static volatile AccountIdentity defaultAccount = null;
	
	
	static void initialize() { SyncAccountBase.ensureAccount(); }


	static AccountIdentity findStockAccount() throws OperationApplicationException, RemoteException {
		TraceLogger.info("Find contact stock account");
		// This local shadows the static field; the field only receives this method's return value,
		// through loadDefaultAccount.
		AccountIdentity defaultAccount = AccountIdentity.EMPTY;
		
		// First heuristic, for one manufacturer from API 23: a single account of that vendor type
		// becomes the default. Several such accounts leave it empty, so the later steps run.
		if (DeviceUtils.getManufacturer().equalsIgnoreCase("Xiaomi") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			
			AccountManager accountManager = AccountManager.get(AndroidHelper.getContext());
			Account[] xiaomiAccounts = accountManager.getAccountsByType("com.xiaomi");
			if (xiaomiAccounts != null && xiaomiAccounts.length != 0) {
				if (xiaomiAccounts.length > 1) {
					TraceLogger.warning("Several Xiaomi synchronizedAccounts were found => cannot choose default account");
					for (int i = 0, size = xiaomiAccounts.length; i < size; i++) {
						TraceLogger.warning("Found Xiaomi account: " + xiaomiAccounts[i].name);
					}
				}
				else {
					defaultAccount = new AccountIdentity(xiaomiAccounts[0].name, xiaomiAccounts[0].type);
					TraceLogger.info("Default Xiaomi contact account (guessed): " + defaultAccount.getName());
				}
			}
			else TraceLogger.warning("Could not find any account on Xiaomi device");
		}
		
		if (defaultAccount.isEmpty()) {
			// Inserts a test contact with no account name and type, then reads back the account it was given
			long contactId = -1;

			try {
				// Without contact permissions the method returns null, not EMPTY, which skips the
				// remaining heuristics and the settings save.
				if (!ContactProviderSynchronizer.hasContactPermissions()) {
					TraceLogger.warning("Cannot guess default contact account: no contact read or write permission");
					return null;
				}
				
				// Insert a new contact
				String accountName = null, accountType = null;
				
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				// The probe row carries null account fields, is flagged as deleted from the start,
				// and is tagged in SYNC1. The account the provider assigns to it is then read
				// back.
				ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
						.withValue(RawContacts.ACCOUNT_TYPE, null)
						.withValue(RawContacts.ACCOUNT_NAME, null)
						.withValue(RawContacts.SYNC1, "1DD4EC98-8DFB-48b9-A0D4-FAADF3D98BA9")
						.withValue(RawContacts.DELETED, 1)
						.build());
	
				ContentProviderResult[] results = AndroidHelper.getContext().getContentResolver()
						.applyBatch(ContactsContract.AUTHORITY, ops);
				if (results.length == 0) {
					TraceLogger.error("Insertion of contact in null account didn't return any result => stock account was not found");
					return defaultAccount;
				}
				else {
					// The new row id is the last URI path segment, e.g. .../raw_contacts/57 gives
					// 57. Setting contactId here is what arms the cleanup in finally.
					contactId = Long.valueOf(results[0].uri.getLastPathSegment());
					
					// Fetch the new contact
					final String[] projection = new String[] { RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE };
					Uri rawContactUri = Uri.withAppendedPath(RawContacts.CONTENT_URI, String.valueOf(contactId));
					Cursor cursor = AndroidHelper.getContext().getContentResolver().query(rawContactUri, projection, null, null, null);
		
					if (cursor.moveToNext()) {
						int nameColumn = cursor.getColumnIndex(RawContacts.ACCOUNT_NAME);
						accountName = cursor.getString(nameColumn);
						int typeColumn = cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE);
						accountType = cursor.getString(typeColumn);
						if (accountName != null && accountType != null) TraceLogger.info("Default contact account: " + accountName + "/" + accountType);
						else TraceLogger.info("Default contact account: none");
						// A null name and type are logged as "none" but are still wrapped in an
						// identity.
						defaultAccount = new AccountIdentity(accountName, accountType);
					}
					
					cursor.close();
				}
			}
			finally {
				// delete test contact from device whatever happens
				if (contactId != -1) {
					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
					// The sync-adapter flag makes the provider remove the row outright instead of
					// only marking it deleted.
					ops.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI
							.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
							.build())
							.withSelection(RawContacts._ID + " = ?", new String[] { String.valueOf(contactId) })
							.build());
					try {
						ContentProviderResult[] results = AndroidHelper.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
						Integer nDeleted = results[0].count;
						// A zero count is turned into an exception so that it and any delete
						// failure are logged by the same catch. The cleanup therefore never
						// replaces the method's result or exception.
						if (nDeleted != null && nDeleted == 0) throw new Exception("Impossible to delete test contact, id = " + contactId);
					} catch(Exception e1) {
						TraceLogger.errorWithException("Impossible to delete test contact, id = " + contactId, e1);
					}
				}
			}
		}
		
		// Third heuristic, only if still empty and on another manufacturer. A user-credential
		// account type is tried first, then an unconnected-account type, taking the first entry of
		// either.
		if (DeviceUtils.getManufacturer().equalsIgnoreCase("motorola") && defaultAccount.isEmpty()) {
			AccountManager accountManager = AccountManager.get(AndroidHelper.getContext());
			Account[] motoblurAccounts = accountManager.getAccountsByType("com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE");
			if (motoblurAccounts != null && motoblurAccounts.length > 0) {
				defaultAccount = new AccountIdentity(motoblurAccounts[0].name, motoblurAccounts[0].type);
				if (motoblurAccounts.length > 1) 
					TraceLogger.warning("Motoblur account is not unique: first one used (name = " + motoblurAccounts[0].name + ")");
				TraceLogger.info("Motoblur account is used for contacts");
			}
			else {
				motoblurAccounts = accountManager.getAccountsByType("com.motorola.blur.contacts.UNCONNECTED_ACCOUNT");
				if (motoblurAccounts != null && motoblurAccounts.length > 0) {
					defaultAccount = new AccountIdentity(motoblurAccounts[0].name, motoblurAccounts[0].type);
					if (motoblurAccounts.length > 1) 
						TraceLogger.warning("Motoblur unconnected account is not unique: first one used (name = " + motoblurAccounts[0].name + ")");
					TraceLogger.info("Motoblur unconnected account is used for contacts");
				}
				else {
					TraceLogger.warning("No Motoblur account found: default account is used");
				}
			}
		}
		
		// Only a non-empty result gets a settings row written.
		if (!defaultAccount.isEmpty()) {
			saveAccountSettings(defaultAccount); 
		}
		
		return defaultAccount;
	}

	
	/**
	 * Matches rows on both account name and type: the two where clauses joined by AND.
	 */
	static String buildAccountSelection(AccountIdentity account) {
		return AndroidHelper.whereClause(RawContacts.ACCOUNT_NAME, account.name)
				+ " AND " + AndroidHelper.whereClause(RawContacts.ACCOUNT_TYPE, account.type);
	}
	
	
	// Inserts or updates the contact settings of the account, with ungrouped contacts visible
	static void saveAccountSettings(AccountIdentity account) {
		// An existing row is updated with only the visibility flag. A new row also needs name and
		// type, and no row is inserted for an empty account.
		boolean exists = hasAccountSettings(account); 
		ContentValues values = new ContentValues();
		if (!exists) {
			values.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
			values.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
		}
		values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
		
		if (!exists) {
			if (account.isEmpty()) return;
			TraceLogger.info("Inserting account settings");
			AndroidHelper.getContext().getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);
		}
		else {
			TraceLogger.info("Updating account settings");
			String where = buildAccountSelection(account);
			AndroidHelper.getContext().getContentResolver().update(ContactsContract.Settings.CONTENT_URI, values, where,  null);
		}
	}
	
	
	static void loadDefaultAccount() {
		// The lookup runs only while nothing is cached. An exception caches EMPTY, so later calls
		// do not retry, but a null result leaves the field null and the next call tries again.
		if (defaultAccount == null) {
			try {
				defaultAccount = findStockAccount();
			} catch (Exception e) {
				TraceLogger.errorWithException("Cannot find stock contact account", e);
				defaultAccount = AccountIdentity.EMPTY;
			}
		}
	}
	


	@Override
	String getAuthority() { return ContactsContract.AUTHORITY; }
	
	static AccountIdentity currentDefaultAccount() { return defaultAccount; }
	
	static void refreshAccounts(boolean fullRefresh) {
		// Because loadDefaultAccount checks for null, a full refresh only looks the account up if
		// nothing is cached yet.
		if (fullRefresh) loadDefaultAccount();
		
		if (ContactProviderSynchronizer.hasContactPermissions()) {
			ensureBirdieSyncSettings();
		}
	}
	
	
	static boolean hasAccountSettings(AccountIdentity account) {
		String[] projection = new String[] { ContactsContract.Settings.UNGROUPED_VISIBLE };
		String where = buildAccountSelection(account);
		// Only the row count matters here; one column is projected to keep the query small.
		Cursor c = AndroidHelper.getContext().getContentResolver().query(Settings.CONTENT_URI, projection, where, null,  null);
		boolean exists = c.getCount() > 0;
		c.close();
		return exists;
	}
	
	static boolean isSelectedAccountPresent() {
		return SyncAccountBase.accountExists(SyncAccountBase.getSelectedAccount());
	}
	
	
	// Ensures there is a contact settings record for the BirdieSync account
	public static void ensureBirdieSyncSettings() {
		
		String where = AndroidHelper.whereClause(ContactsContract.Settings.ACCOUNT_NAME, "BirdieSync")
				+ " AND " + AndroidHelper.whereClause(RawContacts.ACCOUNT_TYPE, "com.lanreto.birdiesync");
		ContentResolver resolver = AndroidHelper.getContext().getContentResolver();
		Uri uri = Settings.CONTENT_URI;
		Cursor cursor = resolver.query(uri, null, where, null, null);
		
	    // With no matching row, or no cursor at all, a row is inserted with ungrouped contacts
	    // visible and syncing on. An existing row is left as it is.
	    if (cursor == null || cursor.getCount() == 0) {
	    	ContentValues values = new ContentValues();
	    	values.put(ContactsContract.Settings.ACCOUNT_NAME, "BirdieSync");
	    	values.put(ContactsContract.Settings.ACCOUNT_TYPE, "com.lanreto.birdiesync");
	    	values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
	    	values.put(ContactsContract.Settings.SHOULD_SYNC, 1);
	    	AndroidHelper.getContext().getContentResolver().insert(Settings.CONTENT_URI, values);
	    }
	    if (cursor != null) cursor.close();
	}
	
	
	/**
	 * Adds to exclusionList each distinct account found in the rows of uri that the account
	 * manager does not declare and whose name does not contain "SIM". It returns that same list,
	 * or null if the query gave no cursor. Because the list also serves as the seen set, passing
	 * one list to several calls merges the results across tables without duplicates.
	 */
	ArrayList findUndeclaredAccounts(Account[] accountManagerAccounts, ArrayList exclusionList,
			Uri uri, String nameColumn, String typeColumn, String dataFoundWhere) {
		TraceLogger.info("Looking for undeclared synchronizedAccounts in " + dataFoundWhere);
		
		String[] projection = new String[] { nameColumn, typeColumn };
		
		Cursor cursor = null;
		try {
			cursor = AndroidHelper.getContext().getContentResolver().query(uri, projection, null, null, null);
			if (cursor == null) {
				TraceLogger.error("Raw contacts cursor null when looking for undeclared synchronizedAccounts");
				return null;
			}
			
			while (cursor.moveToNext()) {
				int nameIndex = cursor.getColumnIndex(nameColumn);
				String accountName = cursor.getString(nameIndex);
				nameIndex = cursor.getColumnIndex(typeColumn);
				String accountType = cursor.getString(nameIndex);
				
				AccountIdentity foundAccount = new AccountIdentity(accountName, accountType);
				if (SyncAccountBase.hasAccount(accountManagerAccounts, foundAccount)) continue;
				if (StringUtils.contains(accountName, "SIM")) continue; // excludes SIM accounts
				boolean excluded = false;
				// matches decides duplicates, so an account already collected from an earlier
				// table or row is not added again.
				for (AccountIdentity otherAccount : (ArrayList<AccountIdentity>)exclusionList) if (otherAccount.matches(foundAccount)) {
					excluded = true;
					break;
				}
				if (excluded) continue;
				exclusionList.add(foundAccount);
				TraceLogger.info("Found undeclared contact account in " + dataFoundWhere + ": " + foundAccount.name + "/" + foundAccount.type);
			}
			
			return exclusionList;
		}
		finally {
			if (cursor != null) cursor.close();
		}
	}
	
	
	String nameColumn() { return RawContacts.ACCOUNT_NAME; }
	
	String getDefaultSelection() {
		// With sync enabled on one manufacturer, a local phone account is added to the account
		// list only while the selection is built. It is removed right after, so the stored list
		// ends unchanged.
		if (DeviceUtils.getManufacturer().equalsIgnoreCase("motorola") && hasSyncEnabled()) {
			// The Phone/Local account is temporarily added to the selected accounts
			AccountIdentity phoneAccount = new AccountIdentity("Phone", "Local");
			getAccountList().add(phoneAccount);
			String selection = buildSelection(nameColumn(), typeColumn());
			getAccountList().remove(phoneAccount);
			return selection;
		}
		else return buildSelection(nameColumn(), typeColumn());
	}
	
	String buildSelectionFor(AccountIdentity account) {
		return AndroidHelper.whereClause(nameColumn(), account.name)
				+ " AND " + AndroidHelper.whereClause(typeColumn(), account.type);
	}
	
	String typeColumn() { return RawContacts.ACCOUNT_TYPE; }
	
	
	@Override
	protected ArrayList getExtraAccounts() {
		AccountManager accountManager = AccountManager.get(AndroidHelper.getContext());
		Account[] accounts = accountManager.getAccounts();
		
		ArrayList exclusionList = new ArrayList();
		findUndeclaredAccounts(accounts, exclusionList, RawContacts.CONTENT_URI, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, "raw contacts");
		findUndeclaredAccounts(accounts, exclusionList, Groups.CONTENT_URI, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE, "contact groups");
		findUndeclaredAccounts(accounts, exclusionList, Settings.CONTENT_URI, Settings.ACCOUNT_NAME, Settings.ACCOUNT_TYPE, "contact settings");
		
		return exclusionList;
	}


	@Override	
	ArrayList getFilteredAccounts(boolean highlightWarning, boolean highlightOnlyOnce, boolean excludeEmpty, boolean result) {
		ArrayList exclusionList = new ArrayList();
		
		ObjectSyncHandler contactHandler = HandlerRegistry.getInstance().getHandler(ObjectType.CONTACT_OBJECT_TYPE);
		FolderHandler adapter = contactHandler.getAdapter();
		AccountIdentity defaultContactAccount = adapter.getController().getDefaultAccount();

		// When only-once highlighting is requested and a non-empty default exists, highlighting is
		// turned off for the base call; otherwise the flag passes through unchanged.
		boolean highlight = highlightOnlyOnce && defaultContactAccount != null && !defaultContactAccount.isEmpty()
				? false : highlightOnlyOnce; 
		exclusionList.addAll(super.getFilteredAccounts(highlightWarning, highlight, excludeEmpty, result));
		if (defaultContactAccount != null && !defaultContactAccount.isEmpty()) {
			// The default contact account goes to the front of the list unless the base result
			// already contains it.
			if (!SyncAccountBase.containsAccount(exclusionList, defaultContactAccount)) exclusionList.add(0, defaultContactAccount);
		}
				
		return exclusionList;
	}

	@Override
	AccountIdentity getDefaultAccount() { return defaultAccount; }
	
	@Override
	boolean isSyncEnabled() { return ContactProviderSynchronizer.hasContactPermissions(); }
	
}
