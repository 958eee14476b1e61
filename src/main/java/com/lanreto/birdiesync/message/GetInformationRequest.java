package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

/**
 * Represents a request for information about the device. A missing version
 * is read as an empty string.
 */
public class GetInformationRequest extends XmlSerializable
{
    public String version;

    @Override
    public void onDeserialized() throws Exception
    {
        super.onDeserialized();
        // Any exception from readString is swallowed, not only a missing element, and gives an
        // empty version.
        try
        {
            version = readString("version");
        }
        catch (Exception exception)
        {
            version = "";
        }
    }

    @Override
    public void serializeWithName(String elementName)
    {
        openTag(elementName);
        writeString("version", version);
        closeTag();
    }
}
