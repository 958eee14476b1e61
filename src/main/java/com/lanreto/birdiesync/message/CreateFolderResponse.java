/*
 * Pairs a Result with the extract of the created folder, each nested as its own child element.
 * Both fields start as fresh instances, which are passed to readObjectLike and give writeNested a
 * non-null value when nothing was assigned.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

public class CreateFolderResponse extends XmlSerializable
{
    public Result result = new Result();
    public FolderExtract folderExtract = new FolderExtract();

    @Override
    public void onDeserialized()
        throws Exception
    {
        super.onDeserialized();
        result = (Result) readObjectLike("result", result);
        folderExtract = (FolderExtract) readObjectLike("folderExtract", folderExtract);
    }

    @Override
    public void serializeWithName(String elementName)
                            throws Exception
    {
        openTag(elementName);
        writeNested("result", result);
        writeNested("folderExtract", folderExtract);
        closeTag();
    }
}
