/*
 * Single callback with no arguments, onStateChanged, for state-change notifications.
 */
package com.lanreto.birdiesync.synchronizer;

public interface SyncStateListener {
    void onStateChanged();
}
