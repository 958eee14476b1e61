/*
 * Describes one folder for the sync protocol: identity, names, a type string, color, icon bytes,
 * mail, two permission flags and an item count. serializeWithName writes eleven elements, and
 * onDeserialized reads them back under the same names in the same order. Changing either method
 * means changing the other in step.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

import java.io.UnsupportedEncodingException;

/**
 * Represents a folder extract.
 */
public class FolderExtract extends XmlSerializable
{
    public String folderId;
    public String parentId;
    public String name;
    public String displayName;
    public String type;
    /**
     * Color is a long, the same width CreateFolderRequest uses for its color.
     */
    public long color;
    public byte[] icon;
    public String mail;
    public boolean canCreateFolder;
    public boolean isReadOnly;
    /**
     * -1 is the value left when no count was assigned, which keeps it distinct from a real count
     * of 0.
     */
    public long itemCount = -1;

    @Override
    public void onDeserialized() throws Exception
    {
        super.onDeserialized();
        folderId = readString("folderId");
        parentId = readString("parentId");
        name = readString("name");
        displayName = readString("displayName");
        type = readString("type");
        color = readLong("color");
        // The icon uses the byte helpers rather than the string helpers, so it round-trips as raw
        // bytes.
        icon = readBytes("icon");
        mail = readString("mail");
        canCreateFolder = readBoolean("canCreateFolder");
        isReadOnly = readBoolean("isReadOnly");
        itemCount = readLong("itemCount");
    }

    @Override
    public void serializeWithName(String elementName) throws UnsupportedEncodingException
    {
        openTag(elementName);
        writeString("folderId", folderId);
        writeString("parentId", parentId);
        writeString("name", name);
        writeString("displayName", displayName);
        writeString("type", type);
        writeLong("color", color);
        writeBytes("icon", icon);
        writeString("mail", mail);
        writeBoolean("canCreateFolder", canCreateFolder);
        writeBoolean("isReadOnly", isReadOnly);
        writeLong("itemCount", itemCount);
        closeTag();
    }
}
