/*
 * Packs a typed payload into a binary frame: the SyncState ordinal, the timestamp in whole
 * seconds, then the payload bytes.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.synchronizer.SyncState;
import com.lanreto.birdiesync.tool.BinaryStream;
import com.lanreto.birdiesync.tool.SyncDate;

import java.io.IOException;

public class MessageEnvelope {
    public SyncState type;
    public byte[] payload;
    public SyncDate timestamp = new SyncDate();

    public byte[] serialize() throws IOException {
        BinaryStream envelope = new BinaryStream();
        envelope.writeInt(type.ordinal());
        // Integer division drops the milliseconds, so 1999 ms becomes 1 s; the int cast then keeps
        // only the low 32 bits.
        long seconds = this.timestamp.getTimeInMillis() / 1000L;
        envelope.writeInt((int) seconds);
        envelope.writeBytes(this.payload);
        return envelope.toByteArray();
    }
}
