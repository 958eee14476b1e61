package com.lanreto.birdiesync.tool;

/**
 * A mutable box, so that a method can hand a value back through a parameter.
 */
public class ValueHolder
{
	private Object value;

	public ValueHolder(Object value)
	{
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}
}
