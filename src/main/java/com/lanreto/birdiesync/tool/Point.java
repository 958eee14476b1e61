/*
 * Holds an x/y integer pair; getCurrent fills it from SyncDate.now().toFileTime().
 */
package com.lanreto.birdiesync.tool;

public class Point
{
	public int x;
	public int y;
	
	public static Point getCurrent()
	{
		return SyncDate.now().toFileTime();
	}
}
