/*
 * Static logger that sends each message to the Android log under the BirdieSync tag. Once open has
 * run, it also appends the message to a file with a timestamp and thread-name prefix. The fields
 * are volatile so that setup done on one thread is seen by others. write is synchronized so that
 * lines from different threads do not interleave. Until open has run, write returns at once and
 * messages go only to the Android log.
 */
package com.lanreto.birdiesync.tool;

import android.util.Log;

import com.lanreto.birdiesync.synchronizer.ResultMessages;
import com.lanreto.birdiesync.synchronizer.ResultException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class TraceLogger
{
	static volatile FileWriter fileWriter;
	static volatile String lineSeparator;
	static volatile int enabledLevels;
	static volatile boolean fileReady = false;
	
	public static void logSyncException(ResultException exception)
	{
		TraceLogger.error(ResultMessages.describeResult(exception.result));
	}
	
	public static void error(String message)
	{
		if (((enabledLevels | 1) > 0))
		{
			Log.e("BirdieSync", logPrefix() + message);
			write("ERROR: ", message);
		}
	}
	
	public static void errorWithException(String message, Throwable exception)
	{
		// The full stack trace is appended to the message, so the exception and message form one
		// multi-line entry.
		error(message + ", exception: "
				+ stackTraceToString(exception));
	}
	
	public static void errorWithStack(Throwable throwable)
	{
		error(stackTraceToString(throwable));
	}
	
	static String logPrefix()
	{
		return SyncDate.now().formatLocal() + " [" + Thread.currentThread().getName() + "] ";
	}
	
	private static String stackTraceToString(Throwable exception)
	{
		StringWriter stringWriter = new StringWriter();
		// An autoflushing PrintWriter over a StringWriter captures the printStackTrace output as a
		// String.
		PrintWriter printWriter = new PrintWriter(stringWriter, true);
		exception.printStackTrace(printWriter);
		printWriter.flush();
		stringWriter.flush();
		return stringWriter.toString();
	}
	
	public static void info(String message)
	{
		if (((enabledLevels | 4) > 0))
		{
			Log.i("BirdieSync", logPrefix() + message);
			write("", message);
		}
	}
	
	public static void open(String fileName, boolean flushAtLaunch, long maxSize) throws IOException
	{
		File file = new File(fileName);
		// flushAtLaunch true empties the file. Otherwise the file is appended to, after
		// FileTruncator.dropLeadingLines when maxSize is not -1.
		if (!flushAtLaunch)
		{
			if (maxSize != -1)
				FileTruncator.dropLeadingLines(file, maxSize);
		}
		fileWriter = new FileWriter(file, !flushAtLaunch);
		// The platform line separator is read once here and appended to every file line.
		lineSeparator = System.getProperty("line.separator");
		// fileReady is set last, after the writer and separator exist, so write never uses a
		// logger that is only partly set up.
		fileReady = true;
	}
	
	public synchronized static void write(String levelPrefix, String message)
	{
		if (!fileReady)
			return;
		String logLine = logPrefix() + levelPrefix + message + lineSeparator;
		try
		{
			fileWriter.write(logLine);
			// The writer is flushed after every line, so entries already written reach the file
			// even if the process stops suddenly.
			fileWriter.flush();
		}
		catch (IOException e)
		{
			// A file failure is reported only to the Android log and is not rethrown, so logging
			// never makes the caller fail.
			Log.e("BirdieSync", "Cannot log trace");
		}
	}
	
	public static void setEnabledLevels(int enabledLevels)
	{
		TraceLogger.enabledLevels = enabledLevels;
	}
	
	public static void warning(String message)
	{
		if (((enabledLevels | 2) > 0))
		{
			Log.w("BirdieSync", logPrefix() + message);
			write("WARNING: ", message);
		}
	}
}
