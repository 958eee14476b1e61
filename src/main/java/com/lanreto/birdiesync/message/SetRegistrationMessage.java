/*
 * Raw registration message: a type code equal to the SET_REGISTRATION ordinal, followed by a byte
 * payload.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.BinaryStream;

public class SetRegistrationMessage extends RawMessageHeader {
    public byte[] payload;
    public SetRegistrationMessage() {
        this.type = RawMessageType.RAW_MESSAGE_TYPE_SET_REGISTRATION.ordinal();
    }

    public static SetRegistrationMessage parse(byte[] buffer) throws Exception {
        BinaryStream envelope = new BinaryStream(buffer);
        SetRegistrationMessage message = new SetRegistrationMessage();
        message.type = envelope.readInt();

        // A buffer whose leading int is not 5 yields null with the payload unread, so callers must
        // check for null.
        if (message.type != RawMessageType.RAW_MESSAGE_TYPE_SET_REGISTRATION.ordinal()) {
            return null;
        } else {
            message.payload = envelope.readBytes();
            return message;
        }
    }
}
