/*
 * Describes one device object by id, an int checksum and a temporary id, read and written as three
 * elements in the same order.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

public class DeviceObjectExtract extends XmlSerializable
{
    /**
     * The fields are package-private, so only classes in this package set or read them directly.
     */
    String id;
    int checksum;
    String temporaryId;

    @Override
    public void onDeserialized()
                throws Exception
    {
        super.onDeserialized();
        this.id = readString("id");
        this.checksum = readInt("checksum");
        this.temporaryId = readString("temporaryId");
    }

    @Override
    public void serializeWithName(String elementName)
    {
        openTag(elementName);
        writeString("id", id);
        writeInt("checksum", checksum);
        writeString("temporaryId", temporaryId);
        closeTag();
    }
}
