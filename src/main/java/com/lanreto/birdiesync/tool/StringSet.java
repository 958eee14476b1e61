package com.lanreto.birdiesync.tool;

import java.util.HashSet;

/**
 * Names of the members that are skipped or null: serialized as the SKIPPED marker and read back
 * as absent.
 */
public class StringSet
{
	private final HashSet<String> names = new HashSet<String>();

	public StringSet()
	{
	}

	public void add(String name)
	{
		names.add(name);
	}

	/**
	 * Adds the name when present is true, removes it otherwise.
	 */
	public void add(String name, boolean present)
	{
		if (present)
			names.add(name);
		else
			names.remove(name);
	}

	public boolean contains(String name)
	{
		return names.contains(name);
	}
}
