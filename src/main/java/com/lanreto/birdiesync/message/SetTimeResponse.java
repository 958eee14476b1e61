/*
 * Answers a set-time request with only a Result; the field is package-private, so the outcome is
 * not visible outside this package.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

public class SetTimeResponse extends XmlSerializable
{
	Result result = new Result();

	// SetTimeResponse

	public SetTimeResponse()
	{
	}

	// XmlSerializable
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		this.result = (Result)readObjectLike("result", this.result);
	}

	@Override
	public void serializeWithName(String name) throws Exception {
		openTag(name);
		writeNested("result", this.result);
		closeTag();
	}
}
