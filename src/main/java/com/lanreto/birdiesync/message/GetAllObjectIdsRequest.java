/*
 * Asks for the ids of all objects of one type, with a mode that chooses normal or default-account
 * scope; both travel as ordinals.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

import app.sync.core.ObjectType;

public class GetAllObjectIdsRequest extends XmlSerializable
{
    /**
     * The wire value is each constant's position, so MODE_NORMAL is 0 and MODE_DEFAULT_ACCOUNT is
     * 1; reordering them changes the protocol.
     */
    public enum ObjectIdsMode
    {
        MODE_NORMAL,
        MODE_DEFAULT_ACCOUNT
    }

    public ObjectType objectType;
    public ObjectIdsMode mode;

    @Override
    public void onDeserialized() throws Exception
    {
        super.onDeserialized();
        objectType = ObjectType.values()[readInt("objectType")];
        mode = ObjectIdsMode.values()[readInt("mode")];
    }

    @Override
    public void serializeWithName(String elementName)
    {
        openTag(elementName);
        writeInt("objectType", objectType.ordinal());
        writeInt("mode", mode.ordinal());
        closeTag();
    }
}
