/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.lanreto.birdiesync.synchronizer;

public abstract class HandlerBase
{
}
