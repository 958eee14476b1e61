/*
 * Serializes as an empty element with no fields; deserializing only runs the base class step.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

public class EventContext extends XmlSerializable
{
    @Override
    public void onDeserialized() throws Exception
    {
        super.onDeserialized();
    }

    @Override
    public void serializeWithName(String elementName)
    {
        openTag(elementName);
        closeTag();
    }
}
