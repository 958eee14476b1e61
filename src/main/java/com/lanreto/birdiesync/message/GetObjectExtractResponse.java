/*
 * Returns a Result and the requested object's ObjectExtract, each nested under its own element.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

public class GetObjectExtractResponse extends XmlSerializable
{
    /**
     * Both fields are package-private and pre-created, so serializeWithName has objects to write
     * even when nothing was assigned.
     */
    Result result = new Result();
    ObjectExtract objectExtract = new ObjectExtract();

    @Override
    public void onDeserialized() throws Exception
    {
        super.onDeserialized();
        result = (Result) readObjectLike("result", result);
        objectExtract = (ObjectExtract) readObjectLike("objectExtract", objectExtract);
    }

    @Override
    public void serializeWithName(String elementName) throws Exception
    {
        openTag(elementName);
        writeNested("result", result);
        writeNested("objectExtract", objectExtract);
        closeTag();
    }
}
