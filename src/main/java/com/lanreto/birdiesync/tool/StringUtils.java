package com.lanreto.birdiesync.tool;

public abstract class StringUtils
{
	public static boolean isNullOrEmpty(String value)
	{
		return value == null || value.length() == 0;
	}

	public static boolean equalsNullSafe(String first, String second)
	{
		return first == null ? second == null : first.equals(second);
	}

	/**
	 * Null sorts before any text.
	 */
	public static int compare(String first, String second)
	{
		if (first == null)
			return second == null ? 0 : -1;
		return second == null ? 1 : first.compareTo(second);
	}

	public static boolean contains(String value, String part)
	{
		return value != null && part != null && value.contains(part);
	}

	/**
	 * Drops the blank lines and the "null" lines that concatenated missing values leave, and
	 * trims each remaining line.
	 */
	public static String normalize(String value)
	{
		if (value == null)
			return null;
		StringBuilder result = new StringBuilder();
		for (String line : value.split("\n"))
		{
			line = line.trim();
			if (line.length() == 0 || line.equals("null"))
				continue;
			if (result.length() > 0)
				result.append("\n");
			result.append(line);
		}
		return result.toString();
	}
}
