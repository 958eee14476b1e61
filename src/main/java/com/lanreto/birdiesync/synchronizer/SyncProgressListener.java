/*
 * Callback interface receiving integer progress values and status codes with text.
 */
package com.lanreto.birdiesync.synchronizer;

public interface SyncProgressListener {
    void onProgress(int progress);

    void onStatus(int status, String statusText);
}
