package com.lanreto.birdiesync.tool;

/**
 * An object whose content can be fed to a DigestBuilder.
 */
public interface Digestible
{
	void writeTo(DigestBuilder builder);
}
