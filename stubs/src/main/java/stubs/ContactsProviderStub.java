package stubs;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: raw_contacts, data, groups and settings with the columns the app uses. A raw contact's
 * version goes up whenever it or its data rows change; a sync-adapter delete of a raw contact
 * removes its data rows too. raw_contacts/id/display_photo opens a file ("rw" writes it, "r"
 * reads it); the photo data row (data14 = the raw contact id) follows the file's content.
 */
public class ContactsProviderStub extends SqliteProviderStub {
    static final String DATA_COLUMNS = "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, "
            + "data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 INTEGER, data15 BLOB";

    @Override
    protected String authority() {
        return ContactsContract.AUTHORITY;
    }

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, "
                    + "account_type TEXT, sync1 TEXT, deleted INTEGER NOT NULL DEFAULT 0, version INTEGER NOT NULL DEFAULT 1)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT, "
                    + "is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, " + DATA_COLUMNS + ")",
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, title TEXT, "
                    + "system_id TEXT, group_visible INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1)"
        };
    }

    /** The types the contacts app's EDIT and INSERT intents carry: contact and raw_contact, item or dir. */
    @Override
    public String getType(Uri uri) {
        // Any URI whose first segment is not contacts, data URIs included, gets a raw_contact type
        // here, while the platform gives data URIs types of their own such as
        // vnd.android.cursor.dir/data.
        String kind = uri.getPathSegments().get(0).equals("contacts") ? "contact" : "raw_contact";
        return (uri.getPathSegments().size() > 1 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + kind;
    }

    @Override
    protected List<String> flaggedTables() {
        return Arrays.asList("raw_contacts", "groups");
    }

    @Override
    protected void afterInsert(String table, long id, ContentValues values) {
        // Each raw contact becomes its own contact, because its contact_id is set to its own _id;
        // the platform instead aggregates raw contacts into contacts that can hold several of
        // them.
        if (table.equals("raw_contacts"))
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {id});
        else if (table.equals("data"))
            db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id = ?", new Object[] {values.getAsLong("raw_contact_id")});
    }

    @Override
    protected void beforeChange(String table, String where, String[] selectionArgs) {
        if (table.equals("raw_contacts"))
            db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE " + where, selectionArgs == null ? new Object[0] : selectionArgs);
        else if (table.equals("data"))
            db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id IN (SELECT raw_contact_id FROM data WHERE " + where + ")",
                    selectionArgs == null ? new Object[0] : selectionArgs);
    }

    @Override
    protected void beforeRemove(String table, String where, String[] selectionArgs) {
        if (table.equals("raw_contacts"))
            db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + where + ")",
                    selectionArgs == null ? new Object[0] : selectionArgs);
    }

    File photoFile(long rawContactId) {
        File folder = new File(getContext().getCacheDir(), "contacts-stub-photos");
        folder.mkdirs();
        return new File(folder, String.valueOf(rawContactId));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().get(0).equals("data"))
            updatePhotoRows();
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /** A non-empty photo file has its photo data row, an empty one none. */
    void updatePhotoRows() {
        File[] files = photoFile(0).getParentFile().listFiles();
        for (File file : files) {
            String[] args = {file.getName(), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE};
            db.execSQL("DELETE FROM data WHERE raw_contact_id = ? AND mimetype = ?", args);
            if (file.length() > 0)
                db.execSQL("INSERT INTO data (raw_contact_id, mimetype, data14) VALUES (?, ?, ?)", new Object[] {args[0], args[1], args[0]});
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 3 || !segments.get(0).equals("raw_contacts") || !segments.get(2).equals("display_photo"))
            throw new FileNotFoundException(uri.toString());
        long rawContactId = Long.parseLong(segments.get(1));
        File file = photoFile(rawContactId);
        if (mode.equals("r"))
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id = ?", new Object[] {rawContactId});
        getContext().getContentResolver().notifyChange(uri, null);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_TRUNCATE);
    }
}
