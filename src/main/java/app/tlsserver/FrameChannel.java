/*
 * Declares abstract read and write operations, each on a byte buffer with a length.
 */
package app.tlsserver;

public abstract class FrameChannel {
    abstract void read(byte[] buffer, int length) throws Exception;

    abstract void write(byte[] buffer, int length) throws Exception;
}
