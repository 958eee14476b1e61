/*
 * Abstract base type with no members.
 */
package com.lanreto.birdiesync.synchronizer;

public abstract class SyncTaskBase {

}
