/*
 * Account name and type as an XML-serializable value. serializeWithName writes them under the
 * given tag, onDeserialized reads them back by the same keys, and getVersion hashes both strings
 * so a change to either gives a new version.
 */
package com.lanreto.birdiesync.synchronizer;

import com.lanreto.birdiesync.tool.HashBuilder;
import com.lanreto.birdiesync.tool.XmlSerializable;

public class SynchronizedAccount extends XmlSerializable {
    @Override
    public void onDeserialized() throws Exception {
        super.onDeserialized();

        name = readString("name");
        type = readString("type");
    }

    @Override
    public long getVersion() {
        HashBuilder hasher = new HashBuilder();
        hasher.addString(name);
        hasher.addString(type);
        return hasher.getHash();
    }

    /**
     * The parameter shadows the field, hence this.name for the account's name.
     */
    @Override
    public void serializeWithName(String name) {
        openTag(name);

        writeString("name", this.name);
        writeString("type", this.type);

        closeTag();
    }

    public String name;
    public String type;
}
