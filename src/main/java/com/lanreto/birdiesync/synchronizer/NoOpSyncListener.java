package com.lanreto.birdiesync.synchronizer;

/**
 * Implements every SyncBase callback as an empty method, for use when sync lifecycle and progress
 * events are ignored.
 */
public class NoOpSyncListener extends SyncBase {
    @Override
    void onSyncStarted() {}

    @Override
    void onElapsed(final long ms) {}

    @Override
    void onUpdate(final SentinelLong sentinel, final boolean serverReported, final boolean timedOut, final SentinelLong deadlineSentinel, final int retryCount) {}

    @Override
    void onSyncFinished() {}

    @Override
    void setCallback(final SyncCallback callback) {}

    @Override
    void onCancelled() {}

    @Override
    void onReset() {}

    @Override
    void onItemStarted(final Long id) {}

    @Override
    void onItemFinished(final Long id) {}
}
