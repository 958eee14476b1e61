/*
 * Writes a binary message of three ints (type code, flag bits and sequence) followed by two
 * version numbers as strings, in that order.
 */
package com.lanreto.birdiesync.message;

import app.sync.core.VersionNumber;
import com.lanreto.birdiesync.tool.BinaryStream;

import java.io.UnsupportedEncodingException;

public class ProtocolMessage {
    public int typeCode;
    public int flagBits;
    public int sequence;
    public VersionNumber first;
    public VersionNumber second;

    public byte[] serialize() throws UnsupportedEncodingException {
        BinaryStream envelope = new BinaryStream();
        envelope.writeInt(this.typeCode);
        envelope.writeInt(this.flagBits);
        envelope.writeInt(this.sequence);
        // first and second must be set, since toString is called on each.
        envelope.writeString(this.first.toString());
        envelope.writeString(this.second.toString());
        return envelope.toByteArray();
    }
}
