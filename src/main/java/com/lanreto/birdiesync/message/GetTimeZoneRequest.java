/*
 * Empty request for the time zone; it writes just the named element, and reading adds nothing past
 * the base class.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

public class GetTimeZoneRequest extends XmlSerializable
{
	// GetTimeZoneRequest

	public GetTimeZoneRequest()
	{
	}

	// XmlSerializable
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
	}

	@Override
	public void serializeWithName(String name) {
		openTag(name);
		closeTag();
	}
}
