/*
 * Receives a sync result: its notification type, a parameter and the object type.
 */
package com.lanreto.birdiesync.synchronizer;

import app.sync.core.ObjectType;

public interface SyncCallback {
    void onSyncResult(NotificationType type, SentinelLong parameter, ObjectType objectType);
}
