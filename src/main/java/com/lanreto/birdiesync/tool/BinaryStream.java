package com.lanreto.birdiesync.tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Writes and reads the RAW message structures: ints as in BinaryCodec, byte arrays as an int
 * length followed by the bytes (-1 for null), strings as the byte array of their UTF-8 text.
 */
public class BinaryStream
{
	private ByteArrayOutputStream out;
	private ByteArrayInputStream in;

	public BinaryStream()
	{
		out = new ByteArrayOutputStream();
	}

	public BinaryStream(byte[] data)
	{
		in = new ByteArrayInputStream(data);
	}

	public void writeInt(int value)
	{
		BinaryCodec.writeInt(out, value);
	}

	public void writeBytes(byte[] value)
	{
		if (value == null)
		{
			writeInt(-1);
			return;
		}
		writeInt(value.length);
		out.write(value, 0, value.length);
	}

	public void writeString(String value) throws UnsupportedEncodingException
	{
		writeBytes(value == null ? null : value.getBytes("UTF-8"));
	}

	public byte[] toByteArray()
	{
		return out.toByteArray();
	}

	public int readInt() throws IOException
	{
		return BinaryCodec.readInt(in);
	}

	public byte[] readBytes() throws IOException
	{
		int length = readInt();
		if (length == -1)
			return null;
		if (length < 0 || length > in.available())
			throw new IOException("Invalid byte array length = " + length);
		byte[] value = new byte[length];
		in.read(value, 0, length);
		return value;
	}

	public String readString() throws IOException
	{
		byte[] value = readBytes();
		return value == null ? null : new String(value, "UTF-8");
	}
}
