/*
 * Keeps byte values under string keys in the private preferences "BirdieSyncStore", each encrypted
 * by CipherUtil with the fixed PASSWORD and stored as Base64 text. reset must run before any read
 * or write, since it is what opens the preferences.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanreto.birdiesync.tool.Base64Codec;
import com.lanreto.birdiesync.tool.CipherUtil;

/**
 * The second copy of DataStore's values: encrypted with CipherUtil, in preferences of their own.
 */
public class CryptoStore {
	private static final String PASSWORD = "BirdieSync data store";
	private SharedPreferences prefs;

	public class KeyNotFoundException extends Exception {
	}

	public class DecryptionException extends Exception {
	}

	void reset() {
		prefs = AndroidHelper.getContext().getSharedPreferences("BirdieSyncStore", Context.MODE_PRIVATE);
	}

	/**
	 * Keys must be Strings. A missing key throws KeyNotFoundException, and any decode or decrypt
	 * failure throws DecryptionException without the cause.
	 */
	byte[] readValue(Object key) throws KeyNotFoundException, DecryptionException {
		String value = prefs.getString((String) key, null);
		if (value == null)
			throw new KeyNotFoundException();
		try {
			return CipherUtil.decrypt(Base64Codec.decode(value), PASSWORD);
		} catch (Exception e) {
			throw new DecryptionException();
		}
	}

	void writeValue(Object key, byte[] data) throws Exception {
		// commit writes synchronously, and a false result throws.
		if (!prefs.edit().putString((String) key, Base64Codec.encode(CipherUtil.encrypt(data, PASSWORD))).commit())
			throw new Exception("Could not commit");
	}
}
