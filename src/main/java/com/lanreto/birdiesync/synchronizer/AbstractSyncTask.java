/*
 * Empty abstract class with no fields or methods; it cannot be created except through a subclass.
 */
package com.lanreto.birdiesync.synchronizer;

public abstract class AbstractSyncTask {
}
