/*
 * Keeps comma-separated key@value entries both as raw text and as a parsed map, and keeps the two
 * in step. setRawValue reparses the text into the map, and put changes the map and then rebuilds
 * the text, so getRawValue always reflects the latest put.
 */
package com.lanreto.birdiesync.synchronizer;

import java.util.HashMap;
import java.util.Set;

public class AliasMap {
    HashMap map = new HashMap();
    private String rawValue;

    AliasMap(String rawValue) {
        setRawValue(rawValue);
    }

    // Entries are comma-separated, each either "key@value" or a bare value for the empty key
    private void parseEntries() {
        // Clearing first makes a new raw value replace the earlier entries rather than merge with
        // them.
        map.clear();
        String[] entries = rawValue.split(",");
        for (String entry : entries) {
            if (entry.contains("@")) {
                String[] splitted = entry.split("@");
                map.put(splitted[0], splitted[1]);
            } else {
                // A later entry with the same key, including a second bare value, overwrites the
                // earlier one.
                map.put("", entry);
            }
        }
    }

    /**
     * Rebuilds rawValue in HashMap iteration order, so the output order can differ from the parsed
     * text; an entry under the empty key is written as a bare value with no "@".
     */
    private void serializeEntries() {
        StringBuilder builder = new StringBuilder();
        Set<String> keys = map.keySet();
        for (String key : keys) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            if (!key.equals("")) {
                builder.append(key);
                builder.append("@");
            }
            String entryValue = (String) map.get(key);
            builder.append(entryValue);
        }
        this.rawValue = builder.toString();
    }

    String getRawValue() {
        return rawValue;
    }

    String get(String key) {
        return (String) map.get(key);
    }

    void setRawValue(String rawValue) {
        this.rawValue = rawValue;
        parseEntries();
    }

    void put(String key, String entryValue) {
        map.put(key, entryValue);
        serializeEntries();
    }
}
