/*
 * Holds the leading int type code of a raw binary message; parseHeader reads only that int from
 * the buffer and ignores the rest.
 */
package com.lanreto.birdiesync.message;

import com.lanreto.birdiesync.tool.BinaryCodec;

import java.io.ByteArrayInputStream;

public class RawMessageHeader {
    public int type;

    public static RawMessageHeader parseHeader(byte[] buffer) throws Exception {
        RawMessageHeader message = new RawMessageHeader();
        ByteArrayInputStream decoder = new ByteArrayInputStream(buffer);
        message.type = BinaryCodec.readInt(decoder);
        return message;
    }
}
