package com.lanreto.birdiesync.synchronizer;

/**
 * One entry of the raw id block that follows GetAllObjectIdsResponse: 12 bytes, the object id as
 * a 4-byte int then its version as an 8-byte long, little-endian like BinaryCodec. An entry that
 * is not valid carries the version -1.
 */
public class SyncStamp {
	long id;
	long value;
	boolean valid;

	SyncStamp(long id, long value, boolean valid) {
		this.id = id;
		this.value = value;
		this.valid = valid;
	}

	void writeTo(byte[] buffer, int offset) {
		long version = valid ? value : -1L;
		for (int i = 0; i < 4; i++)
			buffer[offset + i] = (byte) (id >>> (8 * i));
		for (int i = 0; i < 8; i++)
			buffer[offset + 4 + i] = (byte) (version >>> (8 * i));
	}
}
