/*
 * Maps one cache row to fields and back. loadByType fills a caller's map with every row of one
 * type, and insert, update and delete each write one row keyed by object type and id. All of them
 * share one static database handle opened by openDatabase. The writers open it themselves, but
 * loadByType does not, so openDatabase must have run before it.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.sync.core.ObjectType;

import java.util.HashMap;

/**
 * What is known of one synchronized object: its provider version (checksumSource), its own version
 * (size), its digest and criteria, its description and category. flagged marks the entries seen
 * during a sweep (SyncEntryMap).
 */
public class CacheEntry {
	long id;
	ObjectType objectType;
	String description;
	long checksumSource;
	long size;
	byte[] checksum;
	byte[] criteria;
	String category;
	/**
	 * Not among the stored columns, so it lives only in memory and is false after loading.
	 */
	boolean flagged;

	private static SQLiteDatabase database;

	/**
	 * Synchronized so that concurrent first calls open the handle only once.
	 */
	static synchronized void openDatabase() {
		if (database == null)
			database = CacheDatabaseHelper.getInstance().getWritableDatabase();
	}

	/**
	 * Fills entries, keyed by id, with the stored entries of that type.
	 */
	static void loadByType(ObjectType objectType, HashMap entries) {
		// Uses the static handle directly; it is null here unless openDatabase ran earlier.
		Cursor cursor = database.query(CacheDatabaseHelper.TABLE, null, "objectType = ?",
				new String[] {String.valueOf(objectType.ordinal())}, null, null, null);
		try {
			while (cursor.moveToNext()) {
				CacheEntry entry = new CacheEntry();
				entry.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
				entry.objectType = objectType;
				entry.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
				entry.checksumSource = cursor.getLong(cursor.getColumnIndexOrThrow("checksumSource"));
				entry.size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
				entry.checksum = cursor.getBlob(cursor.getColumnIndexOrThrow("checksum"));
				entry.criteria = cursor.getBlob(cursor.getColumnIndexOrThrow("criteria"));
				entry.category = cursor.getString(cursor.getColumnIndexOrThrow("category"));
				// Keys are boxed Long ids. The primary key allows one row per id within a type, so
				// no entry is overwritten.
				entries.put(entry.id, entry);
			}
		} finally {
			cursor.close();
		}
	}

	private ContentValues toValues() {
		ContentValues values = new ContentValues();
		values.put("id", id);
		// Matches the ordinal used in loadByType and key.
		values.put("objectType", objectType.ordinal());
		values.put("description", description);
		values.put("checksumSource", checksumSource);
		values.put("size", size);
		values.put("checksum", checksum);
		values.put("criteria", criteria);
		values.put("category", category);
		return values;
	}

	private String[] key() {
		// Argument order follows the "objectType = ? AND id = ?" placeholders in update and
		// delete.
		return new String[] {String.valueOf(objectType.ordinal()), String.valueOf(id)};
	}

	void insert() {
		openDatabase();
		// CONFLICT_REPLACE turns an insert on an existing key into a replacement of that row.
		database.insertWithOnConflict(CacheDatabaseHelper.TABLE, null, toValues(), SQLiteDatabase.CONFLICT_REPLACE);
	}

	void update() {
		openDatabase();
		// When no row has the key, nothing is written, and the count returned by update is
		// ignored.
		database.update(CacheDatabaseHelper.TABLE, toValues(), "objectType = ? AND id = ?", key());
	}

	void delete() {
		openDatabase();
		database.delete(CacheDatabaseHelper.TABLE, "objectType = ? AND id = ?", key());
	}
}
