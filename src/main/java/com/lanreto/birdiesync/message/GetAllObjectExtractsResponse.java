/*
 * Carries a Result and an untyped list of object extracts, written as a nested element and then a
 * list element, and read back in that order.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * Response to the get all object extract operation.
 */
public class GetAllObjectExtractsResponse extends XmlSerializable
{
    public Result result = new Result();
    /**
     * Starts as an empty ArrayList; readList replaces it on deserialization.
     */
    public List objectExtractList = new ArrayList();

    @Override
    public void onDeserialized() throws Exception
    {
        super.onDeserialized();
        result = (Result) readObjectLike("result", result);
        objectExtractList = readList("objectExtractList");
    }

    @Override
    public void serializeWithName(String elementName) throws Exception
    {
        openTag(elementName);
        writeNested("result", result);
        writeList("objectExtractList", objectExtractList);
        closeTag();
    }
}
