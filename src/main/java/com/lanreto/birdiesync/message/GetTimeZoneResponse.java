/*
 * Answers a time-zone request with a Result followed by an int offset, written and read in that
 * order.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

public class GetTimeZoneResponse extends XmlSerializable
{
	public Result result = new Result();
	public int timeZoneOffset;

	// GetTimeZoneResponse

	public GetTimeZoneResponse()
	{
	}

	// XmlSerializable
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();

		this.result = (Result)readObjectLike("result", this.result);
		// The offset is stored exactly as read; no unit conversion happens here.
		this.timeZoneOffset = readInt("timeZoneOffset");
	}

	@Override
	public void serializeWithName(String name) throws Exception {
		openTag(name);

		writeNested("result", this.result);
		writeInt("timeZoneOffset", this.timeZoneOffset);

		closeTag();
	}
}
