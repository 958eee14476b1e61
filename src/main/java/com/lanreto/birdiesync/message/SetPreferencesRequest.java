/*
 * Carries preferences as a single byte field.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

import java.io.UnsupportedEncodingException;

public class SetPreferencesRequest extends XmlSerializable
{
	public byte[] serializedPreferences;

	// SetPreferencesRequest

	public SetPreferencesRequest()
	{
	}

	// XmlSerializable
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		// The codec's boolean is false in both directions whatever the compat flag, unlike
		// GetObjectResponse and SetObjectRequest, which tie it to that flag.
		serializedPreferences = this.readBytesWithEncoding("serializedPreferences", false);
	}
	
	@Override
	public void serializeWithName(String name) throws UnsupportedEncodingException {
		openTag(name);
		this.writeBytesWithEncoding("serializedPreferences", this.serializedPreferences, false);
		closeTag();
	}
}
