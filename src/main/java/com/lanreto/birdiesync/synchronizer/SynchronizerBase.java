package com.lanreto.birdiesync.synchronizer;

/**
 * Abstract base that holds one SyncCallback listener, set through setListener, and a
 * connection-type enum.
 */
public abstract class SynchronizerBase {

    enum ConnectionType{
        NONE,
        USB,
        OTA
    }

    protected SyncCallback listener = null;

    SynchronizerBase() {

    }

    void setListener(SyncCallback listener) {
        this.listener = listener;
    }

}
