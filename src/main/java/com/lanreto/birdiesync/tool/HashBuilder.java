package com.lanreto.birdiesync.tool;

import java.nio.charset.StandardCharsets;

/**
 * A 64-bit FNV-1a hash of the values added, used as an object's version.
 */
public class HashBuilder
{
	private long hash = 0xcbf29ce484222325L;

	private void addByte(int value)
	{
		hash ^= value & 0xff;
		hash *= 0x100000001b3L;
	}

	public void addLong(long value)
	{
		for (int shift = 0; shift < 64; shift += 8)
			addByte((int) (value >>> shift));
	}

	public void addInt(int value)
	{
		addLong(value);
	}

	public void addBoolean(boolean value)
	{
		addByte(value ? 1 : 0);
	}

	public void addDate(SyncDate value)
	{
		addLong(value == null ? Long.MIN_VALUE : value.getTimeInMillis());
	}

	/**
	 * Adds the UTF-8 bytes of the text; null adds a single marker byte.
	 */
	public void addString(String value)
	{
		if (value == null)
		{
			addByte(0xff);
			return;
		}
		for (byte b : value.getBytes(StandardCharsets.UTF_8))
			addByte(b);
		addByte(0);
	}

	public long getHash()
	{
		return hash;
	}
}
