/*
 * Calendar name with its owning account's name and type as an XML-serializable value.
 * serializeWithName writes the three strings inside a tag of the given name, and onDeserialized
 * reads them back by the same keys after the base class runs. getVersion hashes all three in
 * order, so a change to any of them changes the version.
 */
package com.lanreto.birdiesync.synchronizer;

import com.lanreto.birdiesync.tool.HashBuilder;
import com.lanreto.birdiesync.tool.XmlSerializable;

public class SynchronizedCalendar extends XmlSerializable {
    @Override
    public void onDeserialized() throws Exception {
        super.onDeserialized();

        name = readString("name");
        accountName = readString("accountName");
        accountType = readString("accountType");
    }

    @Override
    public long getVersion() {
        HashBuilder hasher = new HashBuilder();
        hasher.addString(name);
        hasher.addString(accountName);
        hasher.addString(accountType);
        return hasher.getHash();
    }

    /**
     * The parameter shadows the field, hence this.name for the calendar's name.
     */
    @Override
    public void serializeWithName(String name) {
        openTag(name);

        writeString("name", this.name);
        writeString("accountName", this.accountName);
        writeString("accountType", this.accountType);

        closeTag();
    }

    public String name;
    public String accountName;
    public String accountType;
}
