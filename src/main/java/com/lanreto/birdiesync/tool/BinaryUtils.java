/*
 * Static helpers for byte arrays, version strings and whole-file reads and writes. Byte arrays are
 * compared element by element. Each file stream is closed in a finally block, and any IOException
 * raised while closing is ignored.
 */
package com.lanreto.birdiesync.tool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Scanner;

public abstract class BinaryUtils
{
	
	public static int boolToInt(boolean value)
	{
		return value ? 1 : 0;
	}
	
	public static boolean bytesEqual(byte[] bytes1, byte[] bytes2)
	{
		if (bytes1 == null && bytes2 == null) return true;
		// This is reached only when at least one array is null, so a single null array never
		// equals a non-null one.
		if (bytes1 == null | bytes2 == null) return false;
		if (bytes1.length != bytes2.length) return false;
		for (int i = 0; i < bytes1.length; i++)
		{
			if (bytes1[i] != bytes2[i]) return false;
		}
		return true;
	}
	
	public static boolean isNullOrEmpty(byte[] value)
	{
		return (value == null) || (value.length == 0);
	}
	
	public static boolean isVersionString(String bundleVersionName)
	{
		Scanner scanner = new Scanner(bundleVersionName).useDelimiter("\\.");
		try
		{
			scanner.nextInt();
			scanner.nextInt();
			scanner.nextInt();
			scanner.nextInt();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	static byte[] readFileBytes(String filename, boolean addSemiColonAtTheBeginning, boolean stopAtFirstSemiColon) throws IOException
	{
		// The array is sized from File.length(), taken before the file is opened, and is then
		// filled by a single read call.
		byte[] bytes = new byte[(int) new File(filename).length()];
		BufferedInputStream accessFileInputStream = null;
		try
		{
			accessFileInputStream =
					new BufferedInputStream(
							new FileInputStream(filename));
			accessFileInputStream.read(bytes);
		}
		finally
		{
			if (accessFileInputStream != null)
				try
				{
					accessFileInputStream.close();
				}
			catch (IOException e)
			{
			}
		}
		return bytes;
	}
	
	static void writeFileBytes(String fileName, byte[] bytes) throws IOException
	{
		File file = new File(fileName);
		// The stream is opened before the try block, so if opening fails there is nothing to
		// close. An existing file is overwritten rather than appended to.
		FileOutputStream fileOutputStream = new FileOutputStream(file);
		try
		{
			fileOutputStream.write(bytes);
		}
		finally
		{
			try
			{
				fileOutputStream.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
