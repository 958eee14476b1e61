package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.synchronizer.SyncState;
import com.lanreto.birdiesync.tool.BinaryStream;

/**
 * RAW reply to SET_REGISTRATION: the registration state that results.
 */
public class InformationResponse {
    public SyncState state;

    public byte[] serialize() {
        BinaryStream stream = new BinaryStream();
        stream.writeInt(state.ordinal());
        return stream.toByteArray();
    }
}
