/*
 * Holds a checkpoint made of a Point state, a version and flags, and turns it into a byte array of
 * four ints through BinaryCodec and back. serialize and deserialize use the same field order (y,
 * x, version, flags), so a change to one needs the same change in the other. getElapsedDays
 * compares the stored state with Point.getCurrent().
 */
package com.lanreto.birdiesync.synchronizer;

import com.lanreto.birdiesync.tool.BinaryCodec;
import com.lanreto.birdiesync.tool.Point;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class SyncCheckpoint {
    int version;
    int flags;
    Point state;

    /**
     * Copies x and y into a new Point, so later changes to the caller's Point do not alter the
     * checkpoint.
     */
    SyncCheckpoint(final Point state, final int version, final int flags) {
        this.state = new Point();
        this.state.x = state.x;
        this.state.y = state.y;
        this.version = version;
        this.flags = flags;
    }

    SyncCheckpoint(final Point state, final int version) {
        this.state = new Point();
        this.state.x = state.x;
        this.state.y = state.y;
        this.version = version;
        // The two-argument form stores this fixed constant as the flags, and serialize writes it
        // out unchanged.
        this.flags = -2084274635;
    }

    static SyncCheckpoint deserialize(final byte[] data) throws Exception {
        final ByteArrayInputStream in = new ByteArrayInputStream(data);
        final Point state = new Point();
        // Reads y before x, in the same order serialize writes them.
        state.y = BinaryCodec.readInt(in);
        state.x = BinaryCodec.readInt(in);
        final int version = BinaryCodec.readInt(in);
        final int flags = BinaryCodec.readInt(in);
        return new SyncCheckpoint(state, version, flags);
    }

    static Point copyDefaultState() {
        final Point state = Point.getCurrent();
        final Point defaultState = new Point();
        defaultState.x = state.x;
        defaultState.y = state.y;
        return defaultState;
    }

    static int getMaxVersion() {
        return com.lanreto.birdiesync.synchronizer.SyncCheckpoint.getBaseVersion();
    }

    static int getBaseVersion() {
        return 21;
    }

    int getElapsedDays() {
        final int currentDays = Point.getCurrent().x / 201;
        final int checkpointDays = this.state.x / 201;
        // Integer-divides both x values by 201 and subtracts their difference from the base
        // version: current x 4020 (20) and stored x 3015 (15) give 21 - 5 = 16, and the result
        // turns negative once the difference exceeds 21.
        final int elapsedDays = com.lanreto.birdiesync.synchronizer.SyncCheckpoint.getBaseVersion() - (currentDays - checkpointDays);
        return elapsedDays;
    }

    byte[] serialize() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryCodec.writeInt(out, this.state.y);
        BinaryCodec.writeInt(out, this.state.x);
        BinaryCodec.writeInt(out, this.version);
        BinaryCodec.writeInt(out, this.flags);
        return out.toByteArray();
    }
}
