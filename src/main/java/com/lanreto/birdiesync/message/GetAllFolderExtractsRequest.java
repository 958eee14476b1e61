/*
 * Asks for every folder extract of one object type and hierarchy level, both sent as enum
 * ordinals, plus a countItems flag. The three elements are read in the order they are written.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

import app.sync.core.HierarchyLevel;
import app.sync.core.ObjectType;

/**
 * A request to get all folder extracts of a folder type
 */
public class GetAllFolderExtractsRequest extends XmlSerializable
{
    public ObjectType objectType;
    public HierarchyLevel folderType;
    public boolean countItems;

    @Override
    public void onDeserialized() throws Exception
    {
        super.onDeserialized();
        objectType = ObjectType.values()[readInt("objectType")];
        // An out-of-range ordinal throws here, before countItems is reached.
        folderType = HierarchyLevel.values()[readInt("folderType")];
        countItems = readBoolean("countItems");
    }

    @Override
    public void serializeWithName(String elementName)
    {
        openTag(elementName);
        writeInt("objectType", objectType.ordinal());
        writeInt("folderType", folderType.ordinal());
        writeBoolean("countItems", countItems);
        closeTag();
    }
}
