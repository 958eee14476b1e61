/*
 * Carries a folder-creation request through the XML message layer, with both enums sent as
 * ordinals and the parent id, name, color and mail as plain elements. Reading and writing use the
 * same element names, so both ends must declare these enums in the same order.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

import app.sync.core.HierarchyLevel;
import app.sync.core.ObjectType;

public class CreateFolderRequest extends XmlSerializable
{
    public ObjectType objectType;
    public HierarchyLevel folderType;
    public String parentId;
    public String name;
    public long color;
    public String mail;

    @Override
    public void onDeserialized() throws Exception
    {
        super.onDeserialized();
        // If the stored ordinal exceeds the number of ObjectType constants, values()[] throws and
        // the remaining fields stay unread.
        objectType = ObjectType.values()[readInt("objectType")];
        folderType = HierarchyLevel.values()[readInt("folderType")];
        parentId = readString("parentId");
        name = readString("name");
        color = readLong("color");
        mail = readString("mail");
    }

    @Override
    public void serializeWithName(String elementName)
    {
        openTag(elementName);
        writeInt("objectType", objectType.ordinal());
        writeInt("folderType", folderType.ordinal());
        writeString("parentId", parentId);
        writeString("name", name);
        writeLong("color", color);
        writeString("mail", mail);
        closeTag();
    }
}
