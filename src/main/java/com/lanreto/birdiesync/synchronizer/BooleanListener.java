package com.lanreto.birdiesync.synchronizer;

/**
 * Told when a state turns on or off, such as synchronizing.
 */
interface BooleanListener {
	void onChanged(boolean status);
}
