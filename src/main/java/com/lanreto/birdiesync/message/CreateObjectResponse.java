/*
 * Returns the outcome of an object creation: a Result, the new object's extract, then either an
 * isSaved flag or a commit id. Which one is picked by the CalendarCompat enabled flag at each read
 * or write.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;
import com.lanreto.birdiesync.tool.CalendarCompat;

public class CreateObjectResponse extends XmlSerializable
{
    public Result result = new Result();
    public ObjectExtract objectExtract = new ObjectExtract();
    public boolean isSaved = false;
    /**
     * Stays -1 whenever the enabled branch is taken, since commitId is then neither read nor
     * written.
     */
    public long commitId = -1;

    @Override
    public void onDeserialized() throws Exception
    {
        super.onDeserialized();
        result = (Result) readObjectLike("result", result);
        objectExtract = (ObjectExtract) readObjectLike("objectExtract", objectExtract);
        if (CalendarCompat.getInstance().enabled)
            isSaved = readBoolean("isSaved");
        else
            commitId = readLong("commitId");
    }

    @Override
    public void serializeWithName(String elementName) throws Exception
    {
        openTag(elementName);
        writeNested("result", result);
        writeNested("objectExtract", objectExtract);
        if (CalendarCompat.getInstance().enabled)
            writeBoolean("isSaved", isSaved);
        else
            writeLong("commitId", commitId);
        closeTag();
    }
}
