package com.lanreto.birdiesync.tool;

/**
 * A mutable box, so that a method can hand a value back through a parameter.
 */
public class ValueHolder<T>
{
	private T value;

	public ValueHolder(T value)
	{
		this.value = value;
	}

	public T getValue()
	{
		return value;
	}

	public void setValue(T value)
	{
		this.value = value;
	}
}
