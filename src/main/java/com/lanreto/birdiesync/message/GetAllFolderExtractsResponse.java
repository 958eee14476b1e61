/*
 * Returns a Result and a raw List of folder extracts, written by writeList and restored by
 * readList under the name folderExtracts.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

import java.util.ArrayList;
import java.util.List;

public class GetAllFolderExtractsResponse extends XmlSerializable
{
    public Result result = new Result();
    /**
     * The list is untyped, so callers cast each element; it starts empty rather than null.
     */
    public List folderExtracts = new ArrayList();

    @Override
    public void onDeserialized() throws Exception
    {
        super.onDeserialized();
        result = (Result) readObjectLike("result", result);
        folderExtracts = readList("folderExtracts");
    }

    @Override
    public void serializeWithName(String elementName) throws Exception
    {
        openTag(elementName);
        writeNested("result", result);
        writeList("folderExtracts", folderExtracts);
        closeTag();
    }
}
