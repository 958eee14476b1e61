/*
 * Wraps one string value as a named element with a single value field; it is the entry type of
 * Result's parameter list.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.XmlSerializable;

public class Parameter extends XmlSerializable implements Cloneable
{
	// Parameter
	
	String value;
	
	/**
	 * Public, so that reading a Result can create its parameters.
	 */
	public Parameter() {}
	
	// XmlSerializable
	
	@Override
	public void onDeserialized() throws Exception {
		super.onDeserialized();
		
		this.value = readString("value");
	}

	@Override
	public void serializeWithName(String name) {
		openTag(name);
		writeString("value", this.value);
		closeTag();
	}
	
	// Object
	
	@Override
	protected Object clone() {
		Parameter result = new Parameter();
		// value must be non-null, since new String(null) throws NullPointerException.
		result.value = new String(value);
		
		return result;
	}
}
