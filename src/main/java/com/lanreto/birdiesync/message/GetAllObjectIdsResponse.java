/*
 * Returns a Result and a count as a long, each under its own element name, in the same order for
 * reading and writing.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

public class GetAllObjectIdsResponse extends XmlSerializable
{
    public Result result = new Result();
    /**
     * Defaults to 0 until a message is read.
     */
    public long count;

    @Override
    public void onDeserialized() throws Exception
    {
        super.onDeserialized();
        result = (Result) readObjectLike("result", result);
        count = readLong("count");
    }

    @Override
    public void serializeWithName(String elementName) throws Exception
    {
        openTag(elementName);
        writeNested("result", result);
        writeLong("count", count);
        closeTag();
    }
}
