/*
 * Abstract class with no members; it adds nothing to a subclass.
 */
package com.lanreto.birdiesync.synchronizer;

public abstract class SyncPlaceholder {
}
