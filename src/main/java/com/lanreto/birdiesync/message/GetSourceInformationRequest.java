/*
 * Empty request for source information: it serializes to the named element with no fields, and
 * reading adds nothing past the base class.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

public class GetSourceInformationRequest extends XmlSerializable
{
	// GetSourceInformationRequest

	public GetSourceInformationRequest()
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
