/*
 * Answers a configuration request with only a Result, written as a nested element; reading
 * replaces the field with what readObjectLike returns.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

public class SetConfigurationResponse extends XmlSerializable
{
	public Result result = new Result();

	// SetConfigurationResponse

	public SetConfigurationResponse()
	{
	}

	// XmlSerializable
	
	@Override
	public void serializeWithName(String name) throws Exception {
		openTag(name);
		writeNested("result", this.result);
		closeTag();
	}

	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		this.result = (Result)this.readObjectLike("result", this.result);
	}
}
