/*
 * Reports a delete outcome as a nested Result followed by a commitId long.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

/**
 * Response to a delete object request.
 */
public class DeleteObjectResponse extends XmlSerializable
{
    public Result result = new Result();
    /**
     * Package-private, and stays -1 until a message is read into it.
     */
    long commitId = -1;

    @Override
    public void onDeserialized() throws Exception
    {
        super.onDeserialized();
        result = (Result) readObjectLike("result", result);
        commitId = readLong("commitId");
    }

    @Override
    public void serializeWithName(String elementName) throws Exception
    {
        openTag(elementName);
        writeNested("result", result);
        writeLong("commitId", commitId);
        closeTag();
    }
}
