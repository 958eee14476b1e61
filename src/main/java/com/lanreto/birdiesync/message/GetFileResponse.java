/*
 * Returns one chunk of a file: a Result, the chunk's part number, the total number of parts and
 * the chunk bytes.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

/**
 * The response to the get file command
 */
public class GetFileResponse extends XmlSerializable
{
    public Result result = new Result();
    public long partNumber;
    public long numberOfParts;
    public byte[] content;

    @Override
    public void onDeserialized() throws Exception
    {
        // Elements are read in write order: result, partNumber, numberOfParts, content; reordering
        // one side breaks the other.
        super.onDeserialized();
        result = (Result) readObjectLike("result", result);
        partNumber = readLong("partNumber");
        numberOfParts = readLong("numberOfParts");
        content = readBytes("content");
    }

    @Override
    public void serializeWithName(String elementName) throws Exception
    {
        openTag(elementName);
        writeNested("result", result);
        writeLong("partNumber", partNumber);
        writeLong("numberOfParts", numberOfParts);
        writeBytes("content", content);
        closeTag();
    }
}
