/*
 * Empty abstract class with no fields or methods; it can only be used through subclasses.
 */
package com.lanreto.birdiesync.synchronizer;

public abstract class AbstractSyncRequest {
}
