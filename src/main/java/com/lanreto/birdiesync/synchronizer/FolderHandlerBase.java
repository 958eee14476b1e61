/*
 * Empty abstract base class with no fields or methods.
 */
package com.lanreto.birdiesync.synchronizer;

public abstract class FolderHandlerBase
{
}
