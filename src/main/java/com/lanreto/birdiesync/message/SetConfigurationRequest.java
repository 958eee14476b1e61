/*
 * Carries a configuration for one object type as opaque bytes: the type's ordinal, then the bytes,
 * read and written in that order.
 */
package com.lanreto.birdiesync.message;

import app.sync.core.ObjectType;
import com.lanreto.birdiesync.tool.XmlSerializable;

import java.io.UnsupportedEncodingException;

public class SetConfigurationRequest extends XmlSerializable
{
	/**
	 * Defaults to NONE_OBJECT_TYPE, so serializing before the type is set still writes a valid
	 * ordinal.
	 */
	public ObjectType objectType = ObjectType.NONE_OBJECT_TYPE;
	public byte[] serializedConfiguration;

	// SetConfigurationRequest

	public SetConfigurationRequest()
	{
	}

	// XmlSerializable
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		
		this.objectType = ObjectType.values()[readInt("objectType")];
		this.serializedConfiguration = readBytes("serializedConfiguration");
	}

	@Override
	public void serializeWithName(String name) throws UnsupportedEncodingException {
		openTag(name);
		writeInt("objectType", this.objectType.ordinal());
		writeBytes("serializedConfiguration", this.serializedConfiguration);
		closeTag();
	}
}
