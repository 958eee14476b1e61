package com.lanreto.birdiesync.tool;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class FileTruncator
{
	/**
	 * Keeps at most the last maxSize bytes of the file, cut at a line start, so that an appended
	 * log does not grow without end.
	 */
	public static void dropLeadingLines(File file, long maxSize) throws IOException
	{
		if (!file.exists() || file.length() <= maxSize)
			return;
		byte[] tail;
		try (RandomAccessFile in = new RandomAccessFile(file, "r"))
		{
			tail = new byte[(int) maxSize];
			in.seek(file.length() - maxSize);
			in.readFully(tail);
		}
		int start = 0;
		while (start < tail.length && tail[start] != '\n')
			start++;
		start = Math.min(start + 1, tail.length);
		try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
		{
			out.setLength(0);
			out.write(tail, start, tail.length - start);
		}
	}
}
