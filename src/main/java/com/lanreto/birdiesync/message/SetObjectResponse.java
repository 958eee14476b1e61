/*
 * Answers a store request with a Result, an ObjectExtract, and a tail that depends on the mode:
 * isSaved in compat mode, otherwise a long commitId.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.XmlSerializable;

public class SetObjectResponse extends XmlSerializable
{
	public Result result = new Result();
	/**
	 * -1 stays in place after a compat-mode read, which never sets commitId; likewise isSaved
	 * stays false after a read outside compat mode.
	 */
	public long commitId = -1;
	public boolean isSaved = false;
	public ObjectExtract objectExtract = new ObjectExtract();
	
	// SetObjectResponse
	
	public SetObjectResponse()
	{
	}
	
	// XmlSerializable
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		
		this.result = (Result)readObjectLike("result", this.result);
		// The extract is read before the mode-specific tail, matching the write order.
		this.objectExtract = (ObjectExtract)readObjectLike("objectExtract", this.objectExtract);
		if (CalendarCompat.getInstance().enabled) {
			this.isSaved = this.readBoolean("isSaved");
		} else {
			this.commitId = this.readLong("commitId");
		}
	}

	@Override
	public void serializeWithName(String name) throws Exception {
		openTag(name);
		
		writeNested("result", this.result);
		writeNested("objectExtract", this.objectExtract);
		if (CalendarCompat.getInstance().enabled) {
			writeBoolean("isSaved", this.isSaved);
		} else {
			writeLong("commitId", this.commitId);
		}

		closeTag();
	}
}
