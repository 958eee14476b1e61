/*
 * Opens the SQLite file of the checksum cache through a lazily created singleton. Its one table is
 * keyed by objectType and id together, so the same id can appear once per object type.
 */
package com.lanreto.birdiesync.synchronizer;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite file of the per-object checksum cache (CacheEntry).
 */
public class CacheDatabaseHelper extends SQLiteOpenHelper {
	static final String TABLE = "cache";
	private static CacheDatabaseHelper instance;

	private CacheDatabaseHelper() {
		// Database version 1. Raising it makes onUpgrade run on existing files.
		super(AndroidHelper.getContext(), "SyncCache.db", null, 1);
	}

	/**
	 * Synchronized so that two threads making the first call do not build two helpers.
	 */
	static synchronized CacheDatabaseHelper getInstance() {
		if (instance == null)
			instance = new CacheDatabaseHelper();
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER NOT NULL, objectType INTEGER NOT NULL, description TEXT, "
				+ "checksumSource INTEGER, size INTEGER, checksum BLOB, criteria BLOB, category TEXT, PRIMARY KEY (objectType, id))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The upgrade drops the table with all its rows instead of migrating them, so every object
		// is read again afterwards.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * Empties the cache, so every object is read again at the next synchronization.
	 */
	static void dropCache() {
		getInstance().getWritableDatabase().delete(TABLE, null, null);
	}
}
