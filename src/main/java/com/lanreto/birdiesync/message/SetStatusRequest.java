/*
 * Carries a status for one object type: two booleans, a long value with minimum and maximum range
 * longs, and a text. Outside compat mode, an operation state and an enabled flag are also sent
 * right after the type.
 */
package com.lanreto.birdiesync.message;

import app.sync.core.ObjectType;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.XmlSerializable;

public class SetStatusRequest extends XmlSerializable
{
	public ObjectType objectType;
	public OperationState state;
	public boolean isSynchronizationEnabled;
	public boolean isSynchronizing;
	public long value;
	public long minimumRange;
	public long maximumRange;
	public String text;

	/**
	 * Sent as its ordinal: NONE is 0 and BUILDING_OPERATIONS is 1; any other code throws
	 * ArrayIndexOutOfBoundsException on read.
	 */
	public static enum OperationState
	{
		NONE, BUILDING_OPERATIONS;		
	};
			
	// SetStatusRequest

	public SetStatusRequest()
	{
	}

	// XmlSerializable
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		
		this.objectType = ObjectType.values()[readInt("objectType")];
		if (!CalendarCompat.getInstance().enabled) {
			// In compat mode, state and isSynchronizationEnabled keep their previous values.
			this.state = OperationState.values()[readInt("state")];
			this.isSynchronizationEnabled = readBoolean("isSynchronizationEnabled");
		}
		this.isSynchronizing = readBoolean("isSynchronizing");
		this.value = readLong("value");
		this.minimumRange = readLong("minimumRange");
		this.maximumRange = readLong("maximumRange");
		this.text = readString("text");
	}

	@Override
	public void serializeWithName(String name) {
		openTag(name);
		
		writeInt("objectType", this.objectType.ordinal());
		if (!CalendarCompat.getInstance().enabled) {
			// state has no default, so it must be set before serializing outside compat mode.
			writeInt("state", this.state.ordinal());
			writeBoolean("isSynchronizationEnabled", this.isSynchronizationEnabled);
		}
		writeBoolean("isSynchronizing", this.isSynchronizing);
		writeLong("value", this.value);
		writeLong("minimumRange", this.minimumRange);
		writeLong("maximumRange", this.maximumRange);
		writeString("text", this.text);
		
		closeTag();
	}
}
