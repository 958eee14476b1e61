/*
 * Wraps Android's Base64 so that encoding never inserts line breaks, while decoding uses the
 * default flags.
 */
package com.lanreto.birdiesync.tool;

import android.util.Base64;

/**
 * Standard Base64 without line breaks.
 */
public abstract class Base64Codec
{
	public static String encode(byte[] value)
	{
		return Base64.encodeToString(value, Base64.NO_WRAP);
	}

	public static byte[] decode(String value)
	{
		return Base64.decode(value, Base64.DEFAULT);
	}
}
