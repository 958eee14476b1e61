package com.lanreto.birdiesync.synchronizer;

import com.lanreto.birdiesync.message.RawMessageType;
import com.lanreto.birdiesync.tool.BinaryStream;
import com.lanreto.birdiesync.tool.SyncDate;
import com.lanreto.birdiesync.tool.TraceLogger;

/**
 * The registration exchange with the desktop: the app's licence and trial check. The trial is a
 * 21-day countdown from a checkpoint made at first use, kept twice by DataStore. It ends when the
 * countdown runs out on the device or by the desktop's clock, and when the desktop's clock is a
 * year or more before the checkpoint (a device clock set forward). A registration payload is
 * refused: the state stays what the trial makes it.
 */
public class SyncSession {
	static final String CHECKPOINT_KEY = "checkpoint";
	static final long DAY_MILLIS = 86400000L;

	DataStore store = new DataStore();
	SyncCheckpoint checkpoint;
	SyncDate clock;

	void initialize() {
		store.init();
		try {
			checkpoint = SyncCheckpoint.deserialize(store.load(CHECKPOINT_KEY));
		} catch (Exception e) {
			try {
				checkpoint = new SyncCheckpoint(SyncCheckpoint.copyDefaultState(), SyncCheckpoint.getMaxVersion());
				store.store(CHECKPOINT_KEY, checkpoint.serialize());
				TraceLogger.info("Trial started");
			} catch (Exception e2) {
				TraceLogger.errorWithException("Cannot store trial checkpoint", e2);
				checkpoint = null;
			}
		}
	}

	/**
	 * The desktop's clock is taken anew on each connection.
	 */
	void clearSyncFlag() {
		clock = null;
	}

	void setClock(SyncDate clock) {
		this.clock = clock;
	}

	SyncDate checkpointDate() {
		long fileTime = ((long) checkpoint.state.x << 32) | (checkpoint.state.y & 0xffffffffL);
		SyncDate date = new SyncDate();
		date.setTimeInMillis(fileTime / 10000L - 11644473600000L);
		return date;
	}

	/**
	 * Days left of the trial, by the device's countdown and, once known, the desktop's clock.
	 */
	int getDaysLeft() {
		int daysLeft = checkpoint.getElapsedDays();
		if (clock != null) {
			long elapsed = (clock.getTimeInMillis() - checkpointDate().getTimeInMillis()) / DAY_MILLIS;
			daysLeft = (int) Math.min(daysLeft, SyncCheckpoint.getBaseVersion() - elapsed);
			if (TimeWindow.isAfterOffset(clock, checkpointDate()))
				daysLeft = 0;
		}
		return daysLeft;
	}

	SyncState getState() {
		if (checkpoint == null)
			return SyncState.NR;
		return getDaysLeft() > 0 ? SyncState.RT : SyncState.TE;
	}

	/**
	 * GET_INFORMATION (and SET_REGISTRATION, whose payload comes this way) offers a registration:
	 * it is refused and nothing is answered. GET_ADDITIONAL_INFORMATION answers the days left,
	 * with the trial's end in date.
	 */
	byte[] handleMessage(RawMessageType type, byte[] data, SyncDate date) throws Exception {
		if (checkpoint == null)
			throw new Exception("No trial checkpoint");
		if (type == RawMessageType.RAW_MESSAGE_TYPE_GET_INFORMATION) {
			TraceLogger.warning("Registration refused");
			return null;
		}
		if (type != RawMessageType.RAW_MESSAGE_TYPE_GET_ADDITIONAL_INFORMATION)
			throw new Exception("Unexpected registration message type = " + type);
		date.setTimeInMillis(checkpointDate().getTimeInMillis() + SyncCheckpoint.getBaseVersion() * DAY_MILLIS);
		BinaryStream answer = new BinaryStream();
		answer.writeInt(Math.max(getDaysLeft(), 0));
		return answer.toByteArray();
	}
}
