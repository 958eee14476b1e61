/*
 * Identifies one object whose extract is requested, using one of two layouts chosen by the
 * CalendarCompat enabled flag. With the flag on, the folder id and object id are nested in an
 * ObjectId element, and folderType keeps the None set by the constructor. With it off, folderType,
 * folderId, parentId and objectId are separate elements. objectType follows in both cases.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;
import com.lanreto.birdiesync.tool.CalendarCompat;

import app.sync.core.HierarchyLevel;
import app.sync.core.ObjectType;

public class GetObjectExtractRequest extends XmlSerializable
{
    public HierarchyLevel folderType;
    /**
     * These fields are package-private, so only code in this package fills them before writing.
     */
    String folderId;
    String parentId;
    String objectId;
    ObjectType objectType;

    public GetObjectExtractRequest()
    {
        folderType = HierarchyLevel.None;
    }

    @Override
    public void onDeserialized() throws Exception
    {
        super.onDeserialized();
        boolean usesCalDAVClient = CalendarCompat.getInstance().enabled;

        if (usesCalDAVClient)
        {
            // The local ObjectId hides the field of the same name, so this.objectId is needed to
            // store the id.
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
    public void serializeWithName(String elementName)
                throws Exception
    {
        openTag(elementName);
        boolean usesCalDAVClient = CalendarCompat.getInstance().enabled;

        if (usesCalDAVClient)
        {
            // A temporary ObjectId is built only for writing; parentId and folderType are not sent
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
