/*
 * Carries a request to create one serialized object, with a read layout that depends on the
 * CalendarCompat singleton's enabled flag. When the flag is on, reading skips folderType, folderId
 * and parentId, sets folderType to None and reads folderPath instead. When it is off, reading
 * takes those three and no path. The object bytes are read and written with the second argument
 * set to the opposite of enabled.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;
import com.lanreto.birdiesync.tool.CalendarCompat;

import java.io.UnsupportedEncodingException;

import app.sync.core.HierarchyLevel;
import app.sync.core.ObjectType;

public class CreateObjectRequest extends XmlSerializable
{
    public ObjectType objectType;
    public HierarchyLevel folderType;
    public String folderId;
    public String parentId;
    public String folderPath;
    public byte[] serializedObject;

    @Override
    public void onDeserialized() throws Exception
    {
        super.onDeserialized();
        objectType = ObjectType.values()[readInt("objectType")];

        if (CalendarCompat.getInstance().enabled)
            folderType = HierarchyLevel.None;
        else
        {
            // folderType is read as a long and narrowed to int here, while the other fields use
            // readInt.
            folderType = HierarchyLevel.values()[(int) readLong("folderType")];
            folderId = readString("folderId");
            parentId = readString("parentId");
        }
        if (CalendarCompat.getInstance().enabled)
            folderPath = readString("folderPath");
        serializedObject = readBytesWithEncoding("serializedObject", !CalendarCompat.getInstance().enabled);
    }

    @Override
    public void serializeWithName(String elementName) throws UnsupportedEncodingException
    {
        openTag(elementName);
        writeInt("objectType", objectType.ordinal());
        writeInt("folderType", folderType.ordinal());
        writeString("folderId", folderId);
        writeString("parentId", parentId);

        if (CalendarCompat.getInstance().enabled)
            writeString("folderPath", folderPath);
        writeBytesWithEncoding("serializedObject", serializedObject, !CalendarCompat.getInstance().enabled);
        closeTag();
    }
}
