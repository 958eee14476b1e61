package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in base for the Android system content providers that Robolectric lacks: tables in a
 * real in-memory SQLite database, addressed as content://authority/table[/id]. Selections are
 * handed to SQLite as they come. In tables that keep a "deleted" flag, a plain delete only sets
 * it, and a delete as sync adapter (caller_is_syncadapter=true) removes the rows. Each change
 * notifies the table's URI.
 */
public abstract class SqliteProviderStub extends ContentProvider {
    protected SQLiteDatabase db;

    /** The CREATE statements of the tables (and views). */
    protected abstract String[] schema();

    /** The tables whose plain delete only flags the rows. */
    protected abstract List<String> flaggedTables();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String statement : schema())
            db.execSQL(statement);
        return true;
    }

    protected Uri tableUri(String table) {
        return Uri.parse("content://" + authority() + "/" + table);
    }

    protected abstract String authority();

    /** The table or view a query reads. */
    protected String queryTable(String table) {
        return table;
    }

    static String withId(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2)
            return selection;
        String idClause = "_id = " + Long.parseLong(segments.get(1));
        return selection == null || selection.isEmpty() ? idClause : idClause + " AND (" + selection + ")";
    }

    static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = uri.getPathSegments().get(0);
        return db.query(queryTable(table), projection, withId(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        long id = db.insertOrThrow(table, null, values);
        afterInsert(table, id, values);
        getContext().getContentResolver().notifyChange(tableUri(table), null);
        return ContentUris.withAppendedId(tableUri(table), id);
    }

    protected void afterInsert(String table, long id, ContentValues values) {
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = uri.getPathSegments().get(0);
        String where = withId(uri, selection);
        beforeChange(table, where, selectionArgs);
        int count = db.update(table, values, where, selectionArgs);
        getContext().getContentResolver().notifyChange(tableUri(table), null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = uri.getPathSegments().get(0);
        String where = withId(uri, selection);
        beforeChange(table, where, selectionArgs);
        int count;
        if (flaggedTables().contains(table) && !isSyncAdapter(uri)) {
            ContentValues flag = new ContentValues();
            flag.put("deleted", 1);
            count = db.update(table, flag, where, selectionArgs);
        } else {
            beforeRemove(table, where, selectionArgs);
            count = db.delete(table, where, selectionArgs);
        }
        getContext().getContentResolver().notifyChange(tableUri(table), null);
        return count;
    }

    /** Runs before the rows that the selection names are updated, flagged or removed. */
    protected void beforeChange(String table, String where, String[] selectionArgs) {
    }

    /** Runs before the rows that the selection names are removed for good. */
    protected void beforeRemove(String table, String where, String[] selectionArgs) {
    }
}
