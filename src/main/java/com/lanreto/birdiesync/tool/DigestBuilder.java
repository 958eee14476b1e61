package com.lanreto.birdiesync.tool;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the digest of an object's content; it travels as ObjectExtract.digest. Each value is
 * written with a type byte, and strings and dates with their length, so that two different
 * sequences of values do not give the same bytes.
 */
public class DigestBuilder
{
	private final MessageDigest digest;

	DigestBuilder()
	{
		try
		{
			digest = MessageDigest.getInstance(CipherUtil.digestName());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static byte[] computeDigest(Digestible digestible)
	{
		DigestBuilder builder = new DigestBuilder();
		digestible.writeTo(builder);
		return builder.digest.digest();
	}

	public void writeBoolean(boolean value)
	{
		digest.update((byte) 'b');
		digest.update((byte) (value ? 1 : 0));
	}

	public void writeInt(int value)
	{
		writeLong(value);
	}

	public void writeLong(long value)
	{
		digest.update((byte) 'l');
		for (int shift = 0; shift < 64; shift += 8)
			digest.update((byte) (value >>> shift));
	}

	public void writeString(String value)
	{
		if (value == null)
		{
			digest.update((byte) 'n');
			return;
		}
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		digest.update((byte) 's');
		writeLong(bytes.length);
		digest.update(bytes);
	}

	public void writeDate(SyncDate value)
	{
		if (value == null)
			digest.update((byte) 'n');
		else
			writeLong(value.getTimeInMillis());
	}
}
