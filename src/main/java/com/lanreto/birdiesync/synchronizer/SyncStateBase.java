/*
 * Abstract class with an empty body; it adds no state.
 */
package com.lanreto.birdiesync.synchronizer;

public abstract class SyncStateBase {
}
