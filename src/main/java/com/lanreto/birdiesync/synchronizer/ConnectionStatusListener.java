/*
 * Receives connection type changes, with failed-connect and maximum-reached flags, and may throw.
 */
package com.lanreto.birdiesync.synchronizer;

public interface ConnectionStatusListener {
   void onStatusChanged(SynchronizerBase.ConnectionType connType, boolean connectFailed,
                        boolean maxReached) throws Exception;
}
