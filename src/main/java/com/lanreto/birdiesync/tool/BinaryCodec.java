package com.lanreto.birdiesync.tool;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The ints of the frame header and of the RAW messages: four bytes, little-endian.
 */
public abstract class BinaryCodec
{
	public static void writeInt(ByteArrayOutputStream out, int value)
	{
		out.write(value);
		out.write(value >>> 8);
		out.write(value >>> 16);
		out.write(value >>> 24);
	}

	public static int readInt(InputStream in) throws IOException
	{
		int value = 0;
		for (int shift = 0; shift < 32; shift += 8)
		{
			int b = in.read();
			if (b < 0)
				throw new EOFException("End of data while reading an int");
			value |= b << shift;
		}
		return value;
	}
}
