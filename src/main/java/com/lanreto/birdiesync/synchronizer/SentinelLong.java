package com.lanreto.birdiesync.synchronizer;

/**
 * A changed item's id handed to listeners; UNSET stands for no id.
 */
public class SentinelLong {
	public static final SentinelLong UNSET = new SentinelLong(-1L);

	public final long value;

	public SentinelLong(long value) {
		this.value = value;
	}
}
