/*
 * Requests all object extracts of one type, optionally narrowed to a folder. When the
 * CalendarCompat flag is on, onDeserialized reads only objectType, so the constructor's defaults
 * are what remain. serializeWithName writes all four elements regardless of the flag.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;
import com.lanreto.birdiesync.tool.CalendarCompat;

import app.sync.core.HierarchyLevel;
import app.sync.core.ObjectType;

public class GetAllObjectExtractsRequest extends XmlSerializable
{
    public ObjectType objectType;
    public HierarchyLevel folderType;
    public String folderId;
    public String parentId;

    public GetAllObjectExtractsRequest()
    {
        this.folderType = HierarchyLevel.None;
        // Empty strings rather than null are what serializeWithName writes when no folder was
        // chosen.
        this.folderId = "";
        this.parentId = "";
    }

    @Override
    public void onDeserialized() throws Exception
    {
        super.onDeserialized();
        objectType = ObjectType.values()[readInt("objectType")];
        if (!CalendarCompat.getInstance().enabled)
        {
            folderType = HierarchyLevel.values()[readInt("folderType")];
            folderId = readString("folderId");
            parentId = readString("parentId");
        }
    }

    @Override
    public void serializeWithName(String elementName)
    {
        openTag(elementName);
        writeInt("objectType", objectType.ordinal());
        writeInt("folderType", folderType.ordinal());
        writeString("folderId", folderId);
        writeString("parentId", parentId);
        closeTag();
    }
}
