/*
 * Kinds of notification a sync reports; ContentChangeSync passes NONE or GLOBAL to onSyncResult.
 */
package com.lanreto.birdiesync.synchronizer;

public enum NotificationType {
    NOTIFICATION_NONE,
    NOTIFICATION_CREATED,
    NOTIFICATION_CHANGED,
    NOTIFICATION_CLEAR_CHANGE,
    NOTIFICATION_DELETED,
    NOTIFICATION_MOVED,
    NOTIFICATION_GLOBAL,
}
