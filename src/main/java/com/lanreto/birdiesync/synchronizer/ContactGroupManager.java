/*
 * Stores named byte values in the system_id column of one hidden contact group that belongs to the
 * current account and is found by its title. Each value is Base64-encoded and kept under its tag
 * in an AliasMap string, so several values share the single column. writeValue reads the current
 * column through getSystemId, merges the new entry and hands the result to upsertGroup; readValue
 * reads the same column and decodes one entry. Tags must be Strings, because both methods cast
 * them.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lanreto.birdiesync.tool.Base64Codec;

import java.io.IOException;
import java.util.ArrayList;

public class ContactGroupManager {
    void reset() {
    }

    // Title of the hidden contact group whose system_id holds the stored values
    static String systemGroupTitle() {
        return "" + 'S' + 'y' + 's' + 't' + 'e' + 'm' + '#' + '#';
    }

    /**
     * A read-modify-write: existing entries are kept and only this key changes. If the group is
     * missing it is inserted, otherwise it is updated.
     */
    void writeValue(Object tag, byte[] value) throws Exception {
        String key = (String) tag;
        boolean groupExists;
        AliasMap map = new AliasMap("");
        try {
            String systemIdValue = getSystemId();
            map.setRawValue(systemIdValue);
            groupExists = true;
        } catch (GroupMissingException ex) {
            groupExists = false;
        } catch (SystemIdMissingException e) {
            // The group row exists but its column is empty, so the row is updated using a map that
            // holds only the new entry.
            groupExists = true;
        }
        map.put(key, Base64Codec.encode(value));

        upsertGroup(groupExists, map.getRawValue());
    }

    /**
     * Throws GroupMissingException when there is no group and SystemIdMissingException when the
     * column is empty or has no entry for this key; a value is decoded only when it is found.
     */
    byte[] readValue(Object tag) throws GroupMissingException, SystemIdMissingException, IOException {
        String key = (String) tag;
        String systemIdValue = getSystemId();
        AliasMap map = new AliasMap(systemIdValue);
        String rawValue = map.get(key);
        if (rawValue == null) {
            throw new SystemIdMissingException();
        }

        return Base64Codec.decode(rawValue);
    }

    String getSystemId() throws GroupMissingException, SystemIdMissingException {
        boolean exists = false;
        String systemIdValue = null;

        Context context = AndroidHelper.getContext();
        ContentResolver cr = context.getContentResolver();

        String systemGroupTitle = systemGroupTitle();

        String returnColumn = "system_id";
        Uri sourceUri = ContactsContract.Groups.CONTENT_URI;

        String[] projection = {returnColumn};
        String selection = ContactGroupRepository.buildAccountFilter() + " AND title = ? ";
        String[] selectionArgs = {systemGroupTitle};
        String sortOrder = null;
        Cursor cursor = cr.query(sourceUri,
                                        projection,
                                        selection,
                                        selectionArgs,
                                        sortOrder);
        // Only the first matching row is read; the cursor is closed before either exception is
        // thrown.
        if (cursor.moveToNext()) {
            exists = true;
            int systemIdColumn = cursor.getColumnIndex(returnColumn);
            systemIdValue = cursor.getString(systemIdColumn);
        }
        cursor.close();
        if (!exists) {
            throw new GroupMissingException();
        }
        if (systemIdValue == null) {
            throw new SystemIdMissingException();
        }
        return systemIdValue;
    }

    /**
     * With update true, every group row that matches the account filter and title is changed;
     * otherwise a new row is created under the default account. Either way the group is made
     * invisible and excluded from sync.
     */
    private void upsertGroup(boolean update, String systemIdValue) throws Exception {
        Context context = AndroidHelper.getContext();
        ContentResolver cr = context.getContentResolver();

        String systemGroupTitle = systemGroupTitle();

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentProviderOperation.Builder builder;
        if (update) {
            String selection = ContactGroupRepository.buildAccountFilter() + " AND title = ?";
            String[] selectionArgs = {systemGroupTitle};
            builder = ContentProviderOperation.newUpdate(ContactsContract.Groups.CONTENT_URI)
                              .withSelection(selection, selectionArgs);
        } else {
            builder = ContentProviderOperation.newInsert(ContactsContract.Groups.CONTENT_URI)
                              .withValue("account_type",  ContactAccountSynchronizer.currentDefaultAccount().type)
                              .withValue("account_name",  ContactAccountSynchronizer.currentDefaultAccount().name)
                              .withValue(ContactsContract.Groups.TITLE, systemGroupTitle);
        }
        builder.withValue("system_id", systemIdValue).withValue("group_visible", 0).withValue("should_sync", 0);
        ops.add(builder.build());

        String authorities = "com.android.contacts";
        ContentProviderResult[] result = cr.applyBatch(authorities, ops);

        // An update that matched no rows returns a count of zero and is treated as a failure.
        // Insert results carry a URI instead of a count, so their null count passes.
        Integer count = result[0].count;
        if (count != null && count == 0) {
            throw new Exception("Synchronization");
        }
    }

    public class GroupMissingException extends Exception {}
    public class SystemIdMissingException extends Exception {}
}
