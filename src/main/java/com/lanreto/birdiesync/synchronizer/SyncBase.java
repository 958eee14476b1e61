/*
 * Abstract contract for a synchronizer: a handler it runs on, a start, stop, finish and cancel
 * lifecycle, a sync entry point, a listener, and observer registration keyed by an identifier.
 * Only setHandler has a body here; it stores the handler for subclasses.
 */
package com.lanreto.birdiesync.synchronizer;

import android.os.Handler;

public abstract class SyncBase {
    void setHandler(Handler handler) {
        this.handler = handler;
    }

    abstract void start();

    abstract void scheduleDelayed(long delay);

    abstract void performSync(SentinelLong what, boolean show, boolean optimization, SentinelLong previousSeed, int fromVersion);

    abstract void cancel();

    abstract void setListener(SyncCallback parent);

    abstract void finish();

    abstract void stop();

    abstract void registerObservers(Long identifier);

    abstract void unregisterObservers(Long identifier);

    protected Handler handler;

    /**
     * ContentChangeSync keeps its own callback and leaves this one unset.
     */
    protected ObjectSyncHandler listener = null;
}
