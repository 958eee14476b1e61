/*
 * Empty abstract class with no fields or methods; it cannot be instantiated directly.
 */
package com.lanreto.birdiesync.synchronizer;

public abstract class AbstractSyncResult {
}
