/*
 * Encodes which object to delete in one of two layouts, picked by the CalendarCompat enabled flag.
 * With the flag on, the folder id and object id travel together in a nested ObjectId element, and
 * folderType keeps its None default. With it off, the folderType ordinal, folderId, parentId and
 * objectId are separate elements. objectType comes last in both layouts.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;
import com.lanreto.birdiesync.tool.CalendarCompat;

import app.sync.core.HierarchyLevel;
import app.sync.core.ObjectType;

/**
 * Represents a delete object request
 */
public class DeleteObjectRequest extends XmlSerializable
{
    public String folderId;
    public HierarchyLevel folderType = HierarchyLevel.None;
    public String parentId;
    public String objectId;
    public ObjectType objectType;

    @Override
    public void onDeserialized() throws Exception
    {
        super.onDeserialized();
        boolean usesCalDAVClient = CalendarCompat.getInstance().enabled;

        if (usesCalDAVClient)
        {
            // The local ObjectId hides the field of the same name, so this.objectId is needed on
            // the next lines to store the id string.
            ObjectId objectId = (ObjectId) readObjectLike("objectId", new ObjectId());
            folderId = objectId.folderId;
            this.objectId = objectId.id;
        }
        else
        {
            folderType = HierarchyLevel.values()[readInt("folderType")];
            folderId = readString("folderId");
            parentId = readString("parentId");
            objectId = readString("objectId");
        }
        objectType = ObjectType.values()[readInt("objectType")];
    }

    @Override
    public void serializeWithName(String elementName) throws Exception
    {
        openTag(elementName);
        boolean usesCalDAVClient = CalendarCompat.getInstance().enabled;

        if (usesCalDAVClient)
        {
            // A temporary ObjectId is built only for writing; parentId and folderType are left out
            // in this layout.
            ObjectId objectId = new ObjectId();
            objectId.folderId = folderId;
            objectId.id = this.objectId;
            writeNested("objectId", objectId);
        }
        else
        {
            writeInt("folderType", folderType.ordinal());
            writeString("folderId", folderId);
            writeString("parentId", parentId);
            writeString("objectId", objectId);
        }
        writeInt("objectType", objectType.ordinal());
        closeTag();
    }
}
