/*
 * Names a file path and the part index to fetch, both round-tripped as plain elements.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

/**
 * Represents a request for one part of a file's contents.
 */
public class GetFileRequest extends XmlSerializable
{
    public String filePath;
    /**
     * A long, matching the part fields of GetFileResponse.
     */
    public long partNumber;

    @Override
    public void onDeserialized() throws Exception
    {
        super.onDeserialized();
        filePath = readString("filePath");
        partNumber = readLong("partNumber");
    }

    @Override
    public void serializeWithName(String elementName)
    {
        openTag(elementName);
        writeString("filePath", filePath);
        writeLong("partNumber", partNumber);
        closeTag();
    }
}
