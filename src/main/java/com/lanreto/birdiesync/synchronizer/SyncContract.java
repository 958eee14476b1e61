package com.lanreto.birdiesync.synchronizer;

/**
 * Abstract class with no members, so it serves only as a type name.
 */
public abstract class SyncContract {
}
