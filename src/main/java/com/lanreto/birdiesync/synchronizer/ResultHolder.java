/*
 * Holds a completion flag, times defaulting to -1, and data starting empty.
 */
package com.lanreto.birdiesync.synchronizer;

public class ResultHolder {
	public boolean completed;
	public long startTime = -1;
	public long endTime = -1;
	public byte[] data = new byte[0];
}
