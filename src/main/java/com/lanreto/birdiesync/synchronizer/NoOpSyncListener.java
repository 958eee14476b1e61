/*
 * A SyncBase whose nine overridden operations all do nothing, so a caller can start, schedule,
 * sync, cancel, stop or register observers on it with no effect.
 */
package com.lanreto.birdiesync.synchronizer;

public class NoOpSyncListener extends SyncBase {
    @Override
    void start() {}

    @Override
    void scheduleDelayed(final long ms) {}

    @Override
    void performSync(final SentinelLong sentinel, final boolean serverReported, final boolean timedOut, final SentinelLong deadlineSentinel, final int retryCount) {}

    @Override
    void finish() {}

    @Override
    void setListener(final SyncCallback callback) {}

    @Override
    void cancel() {}

    @Override
    void stop() {}

    @Override
    void unregisterObservers(final Long id) {}

    @Override
    void registerObservers(final Long id) {}
}
