/*
 * Declares an empty abstract base class with no members or behavior.
 */
package com.lanreto.birdiesync.synchronizer;

abstract public class SynchronizationBase
{
}
