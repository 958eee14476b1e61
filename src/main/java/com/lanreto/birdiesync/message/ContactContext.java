/*
 * Holds contact sync settings and converts them to and from a named XML element: the name display
 * order travels as its enum ordinal and the maximum photo size as a long.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

import app.sync.core.NameDisplayOrder;

public class ContactContext extends XmlSerializable
{
    public NameDisplayOrder displayNameMode;
    public long maximumPhotoSize;

    @Override
    public void onDeserialized()
                        throws Exception
    {
        super.onDeserialized();
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
        displayNameMode = NameDisplayOrder.values()[readInt("displayNameMode")];
        maximumPhotoSize = readLong("maximumPhotoSize");
    }

    @Override
    public void serializeWithName(String elementName)
    {
        openTag(elementName);
        writeInt("displayNameMode", displayNameMode.ordinal());
        writeLong("maximumPhotoSize", maximumPhotoSize);
        closeTag();
    }
}
