/*
 * Carries one SyncDate, written with writeDate and read back with readObject under the same name.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.SyncDate;
import com.lanreto.birdiesync.tool.XmlSerializable;

public class SetTimeRequest extends XmlSerializable
{
	/**
	 * Package-private, so only this package can set the time to send.
	 */
	SyncDate time;

	// SetTimeRequest

	public SetTimeRequest()
	{
	}

	// XmlSerializable
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		this.time = readObject("time");
	}

	@Override
	public void serializeWithName(String name) {
		openTag(name);
		writeDate("time", this.time);
		closeTag();
	}
}
