/*
 * Persists byte values under string keys twice: as Base64 text in the private "BirdieSync"
 * preferences and as a copy in a CryptoStore. load reads the preference first and restores
 * whichever copy is absent or unreadable from the other. init must run before any other call,
 * because prefs and crypto start out null. Every key passes through prefixKey.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanreto.birdiesync.tool.Base64Codec;
import com.lanreto.birdiesync.tool.CalendarCompat;

public class DataStore {
    CryptoStore crypto;
    SharedPreferences prefs;

    /**
     * Writes an empty string rather than removing the key, so checkExists still succeeds and a
     * later load treats the value as absent and falls back to the crypto copy.
     */
    Object clearValue(String key) throws Exception {
        String prefixedKey = prefixKey(key);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefixedKey, "");
        if (!editor.commit())
            throw new Exception("Could not commit");
        return key;
    }

    String prefixKey(String key){
        StringBuilder sb = new StringBuilder();
        // The flag is read on each call, so toggling it changes which preference entries every
        // method addresses.
        if (CalendarCompat.getInstance().enabled) {
            char[] chars = {'d', 'a', 't', 'a'};
            for (int i = 0; i < chars.length; i++) sb.append(chars[i]);
        }
        sb.append(key);
        return sb.toString();
    }

    void init(){
        prefs = AndroidHelper.getContext().getSharedPreferences("BirdieSync", Context.MODE_PRIVATE);
        crypto = new CryptoStore();
        crypto.reset();
    }

    public class MissingDataException extends Exception {

    }

    Object checkExists(String key) throws MissingDataException {
        String prefixedKey = prefixKey(key);
        if (!prefs.contains(prefixedKey))
            throw new MissingDataException();
        return key;
    }

    byte[] load(Object _key) throws Exception {
        String key = prefixKey((String) _key);
        String strValue = prefs.getString(key, null);
        if (strValue == null || strValue.length() == 0) {
            try {
                byte[] v = crypto.readValue(_key);
                // Copies the value back into preferences only (useCrypto false), because it has
                // just been read from the crypto store.
                writeData(_key, v, false);
                return v;
            } catch (CryptoStore.KeyNotFoundException e) {
                // Both crypto failures mean neither copy holds a usable value, which is reported
                // as MissingDataException.
                throw new MissingDataException();
            } catch (CryptoStore.DecryptionException e) {
                throw new MissingDataException();
            }
        } else {
            byte[] data = Base64Codec.decode(strValue);
            // If the crypto copy cannot be read, restore it from the preference value
            try {
                byte[] crypVal = crypto.readValue(_key);
            } catch (CryptoStore.KeyNotFoundException e) {
                crypto.writeValue(_key, data);
            } catch (CryptoStore.DecryptionException e) {
                crypto.writeValue(_key, data);
            }
            return data;
        }
    }

    void store(Object _key, byte[] data) throws Exception {
        writeData(_key, data, true);
    }

    void writeData(Object _key, byte[] data, boolean useCrypto) throws Exception {
        String prefixedKey = prefixKey((String) _key);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefixedKey, Base64Codec.encode(data));
        if (!editor.commit())
            throw new Exception("Could not commit");
        // The preference commit comes first, so if it fails, the exception also skips the crypto
        // write.
        if (useCrypto)
            crypto.writeValue(_key, data);
    }


}
