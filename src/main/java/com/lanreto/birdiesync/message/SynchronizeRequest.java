/*
 * Carries one boolean, mustStart, as the only field of the named element; reading restores it
 * under the same name.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

public class SynchronizeRequest extends XmlSerializable
{
	public boolean mustStart;

	// SynchronizeRequest

	public SynchronizeRequest()
	{
	}

	// XmlSerializable
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		
		this.mustStart = this.readBoolean("mustStart");
	}

	@Override
	public void serializeWithName(String name) {
		openTag(name);
		
		this.writeBoolean("mustStart", this.mustStart);
		
		closeTag();
	}
}
