/*
 * Checked sync failure that carries either a numeric message id or a text; the field not set keeps
 * its default value.
 */
package com.lanreto.birdiesync.synchronizer;

public class SyncException extends Exception {
    public SyncException(long messageId) {
        id = messageId;
    }

    public SyncException(String message) {
        this.message = message;
    }

    public long id;
    public String message;
}
