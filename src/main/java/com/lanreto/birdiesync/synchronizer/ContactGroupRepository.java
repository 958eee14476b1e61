/*
 * Keeps an in-memory map from contact group row id to AccountRecord, filled from the Android
 * contacts provider's Groups table, and writes new groups and title changes back to that provider.
 * loadGroups does all the reading: it clears the target map, queries rows that are not deleted,
 * skips titles containing the system group marker, and drops groups of the selected sync account
 * unless hidden groups are requested. refreshIfNeeded reloads the shared groupsById map only while
 * cacheEnabled is true. getAllGroupIds refreshes first, while the other lookups read whatever the
 * map holds at that moment. createGroup and renameGroup update the map along with the provider.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import com.lanreto.birdiesync.tool.StringUtils;
import com.lanreto.birdiesync.tool.TraceLogger;

public class ContactGroupRepository {
	/**
	 * Carries the id that was looked up; loadGroupById throws it when the query returns no row.
	 */
	public class GroupNotFoundException extends Exception {

		GroupNotFoundException(String message, long groupId) {
			super(message);
			this.groupId = groupId;
		}

		long groupId;
		
	}

	/**
	 * Shared cache keyed by Long row id with AccountRecord values; refreshIfNeeded refills it in
	 * place and createGroup adds to it.
	 */
	HashMap groupsById = new HashMap();
	/**
	 * When false, refreshIfNeeded leaves the cache untouched, so callers see the last loaded
	 * contents plus any local edits.
	 */
	boolean cacheEnabled = true;
	boolean includeHidden;
	ContactAccountSynchronizer accountSource;
	
	ContactGroupRepository(ContactAccountSynchronizer accountSource, boolean includeHidden) {
		this.accountSource = accountSource;
		this.includeHidden = includeHidden;
	}
	
	/**
	 * Loads every non-deleted group, the selected account's included, into a throwaway map and
	 * logs each one; the cache is not touched.
	 */
	static void dumpGroups() {
		HashMap map = new HashMap();
		loadGroups(map, null, true);
		TraceLogger.info("Dumped groups (" + map.size() + ")");
		
		for(Iterator iter = map.keySet().iterator(); iter.hasNext(); ) {
			Long id = (Long)iter.next();
			AccountRecord group = (AccountRecord)map.get(id);
			TraceLogger.info("Group: id = " + id + ", name = " + group.name + ", account name = " + group.account.getName() + ", account type = " + group.account.getType());
		}
	}
	
	/**
	 * Builds a selection that matches both the type and the name of the current default account,
	 * joined with AND.
	 */
	static String buildAccountFilter() {
		return AndroidHelper.whereClause(ContactsContract.Groups.ACCOUNT_TYPE, ContactAccountSynchronizer.currentDefaultAccount().type) + 
				" AND " +
				AndroidHelper.whereClause(ContactsContract.Groups.ACCOUNT_NAME, ContactAccountSynchronizer.currentDefaultAccount().name);
	}
	
	/**
	 * True when the group's SYSTEM_ID equals "Contacts"; the id lookups below keep only such
	 * groups.
	 */
	static public boolean isContactsGroup(AccountRecord group) {
		return StringUtils.equalsNullSafe(group.type, "Contacts");
	}
	
	/**
	 * The target map is cleared before the query runs, so earlier entries never survive a reload.
	 */
	static void loadGroups(HashMap groupById, String whereClause, boolean includeHidden) {
		groupById.clear();

		String[] projection = new String [] { ContactsContract.Groups._ID, 
				ContactsContract.Groups.ACCOUNT_NAME, 
				ContactsContract.Groups.ACCOUNT_TYPE,
				ContactsContract.Groups.TITLE,
				ContactsContract.Groups.SYSTEM_ID };
		
		// A caller's clause is ANDed with the deleted filter, e.g. "_id = 5" becomes "_id = 5 AND
		// deleted <> 1"; with null, only the deleted filter remains.
		String sqlWhereClause = whereClause != null ? whereClause + " AND " : "";
		sqlWhereClause += ContactsContract.Groups.DELETED + " <> 1";

		// groups whose title contains this text are skipped
		String systemGroupTitle = ContactGroupManager.systemGroupTitle();
		
		Cursor cursor = AndroidHelper.getContext().getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projection, sqlWhereClause, null, null);

		while(cursor.moveToNext()) {
			long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
			String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
			
			// A null title passes this check and is stored as an empty name below.
			if(name != null && name.contains(systemGroupTitle)) {
				continue;
			}
			
			AccountRecord g = new AccountRecord();
			
			g.id = id;
			g.name = name != null ? name : "";

			String accountName = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME));
			String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE));
			g.account = new AccountIdentity(accountName, accountType);
			g.type = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.SYSTEM_ID));
			
			// Groups of the selected sync account are left out unless includeHidden is set.
			if(includeHidden || !g.account.matches(SyncAccountBase.getSelectedAccount()))
				groupById.put(id, g);
		}
		
		cursor.close();
	}
	
	/**
	 * Inserts a Groups row whose visible and sync flags both follow visible, and takes the new id
	 * from the returned URI. The cached record is given no type here; the next reload fills it
	 * from SYSTEM_ID.
	 */
	long createGroup(AccountIdentity account, String name, boolean visible) {
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Groups.ACCOUNT_NAME, account.name);
		cv.put(ContactsContract.Groups.ACCOUNT_TYPE,account.type);
		cv.put(ContactsContract.Groups.TITLE, name);
		cv.put(ContactsContract.Groups.GROUP_VISIBLE, visible ? 1 : 0);
		cv.put(ContactsContract.Groups.SHOULD_SYNC, visible ? 1 : 0);
		Uri newGroupUri = AndroidHelper.getContext().getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, cv);
		long id =  ContentUris.parseId(newGroupUri);
		AccountRecord group = new AccountRecord();
		
		group.id = id;
		group.name = name;
		group.account = new AccountIdentity(account.name, account.type);
		groupsById.put(id, group);
		
		return id;
	}
	
	ArrayList getAllGroupIds() {
		ArrayList ids = new ArrayList();

		// Only this lookup reloads first; the account lookups below rely on an earlier refresh.
		refreshIfNeeded();
		
		for(Iterator iter = groupsById.values().iterator(); iter.hasNext(); ) {
			AccountRecord record = (AccountRecord)iter.next();
			if(isContactsGroup(record))
				ids.add(record.id);
		}
		
		return ids;
	}
	
	ArrayList getGroupIdsForAccount(AccountIdentity account) {
		ArrayList ids = new ArrayList();
		
		for(Iterator iter = groupsById.values().iterator(); iter.hasNext(); ) {
			AccountRecord group = (AccountRecord)iter.next();
			
			if(account.matches(group.account) && isContactsGroup(group))
				ids.add(group.id);
		}
		
		return ids;
	}
	
	String getFirstGroupTitle(AccountIdentity account) {
		for(Iterator iter = groupsById.values().iterator(); iter.hasNext(); ) {
			AccountRecord group = (AccountRecord)iter.next();
			if(account.matches(group.account) && isContactsGroup(group))
				return group.name;
		}
		
		return (String) null;
	}
	
	AccountRecord getGroup(long id) {
	    return (AccountRecord) groupsById.get(id);
	}
	
	/**
	 * Returns the first cached id whose exact title and account both match, or -1 when none does;
	 * HashMap order decides between duplicates.
	 */
	long findGroupId(AccountIdentity account, String groupName) {
		for(Iterator iter = groupsById.keySet().iterator(); iter.hasNext(); ) {
			Long id = (Long)iter.next();
			AccountRecord group = (AccountRecord)groupsById.get(id);
			
			if(group.name.equals(groupName) && group.account.matches(account))
				return id;
		}
		
		return -1;
	}
	
	Collection getGroupTitles(AccountIdentity accountId) {
		Collection list = new ArrayList();
		
		for(Iterator iter = groupsById.values().iterator(); iter.hasNext(); ) {
			AccountRecord g = (AccountRecord)iter.next();
			if(g.account.matches(accountId))
				list.add(g.name);
		}
		
		return list;
	}
	
	/**
	 * Requires the id to be in the cache.
	 */
	String getGroupTitle(long id) {
		return ((AccountRecord)groupsById.get(id)).name;
	}
	
	Collection getAllGroups() {
		return groupsById.values();
	}
	
	/**
	 * Queries the provider directly into a local map, hidden groups included, and leaves the cache
	 * alone. Zero rows raise GroupNotFoundException; more than one row raises a plain Exception.
	 */
	AccountRecord loadGroupById(long id) throws Exception {
		HashMap map = new HashMap();
		
		loadGroups(map, ContactsContract.Groups._ID + " = " + id, true);
		if(map.size() == 0)
			throw new GroupNotFoundException("Cannot find group with id = " + id, id);
		if(map.size() > 1)
			throw new Exception("Several groups are found with id = " + id);

		return (AccountRecord)map.values().iterator().next();
	}
	
	void refreshIfNeeded() {
		if(!cacheEnabled)
			return;
		
		loadGroups(groupsById, null, includeHidden);
	}

	/**
	 * A null name is ignored. The provider row is addressed by appending the id to the Groups URI,
	 * and the cached record is renamed afterwards, so the id must already be cached.
	 */
	void renameGroup(long groupId, String newName) {
		if(newName == null)
			return;
		
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Groups.TITLE, newName);
		
		Uri groupUri = Uri.withAppendedPath(ContactsContract.Groups.CONTENT_URI, String.valueOf(groupId));
		AndroidHelper.getContext().getContentResolver().update(groupUri, values, null, null);
		
		AccountRecord group = getGroup(groupId);
		group.name = newName;
	}

	void setCacheEnabled(boolean enabled) {
		cacheEnabled = enabled;
	}

	

}
