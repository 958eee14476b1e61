/*
 * Parses a raw source-version reply: a type code that must equal the GET_SOURCE_VERSION ordinal,
 * two int times, a version string, and a timestamp in whole seconds.
 */
package com.lanreto.birdiesync.message;

import app.sync.core.VersionNumber;
import com.lanreto.birdiesync.tool.BinaryStream;
import com.lanreto.birdiesync.tool.SyncDate;

public class SourceVersionMessage extends RawMessageHeader {
    public long sentTime;
    public long serverTime;
    public VersionNumber payload;
    public SyncDate timestamp;

    public SourceVersionMessage() {
        this.type = RawMessageType.RAW_MESSAGE_TYPE_GET_SOURCE_VERSION.ordinal();
    }

    public static SourceVersionMessage parse(byte[] buffer) throws Exception {
        BinaryStream envelope = new BinaryStream(buffer);
        SourceVersionMessage message = new SourceVersionMessage();
        message.type = envelope.readInt();

        // Any leading int other than 4 returns null and stops reading.
        if (message.type != RawMessageType.RAW_MESSAGE_TYPE_GET_SOURCE_VERSION.ordinal()) {
            return null;
        } else {
            // Both times arrive as ints and are widened to long; their units are not converted
            // here.
            message.sentTime = envelope.readInt();
            message.serverTime = envelope.readInt();
            message.payload = VersionNumber.parse(envelope.readString());
            int timestampSeconds = envelope.readInt();
            message.timestamp = SyncDate.ofSeconds(timestampSeconds);
            return message;
        }
    }
}
