package com.lanreto.birdiesync.synchronizer;

/**
 * State of the registration exchange, sent by ordinal: not registered, registered (RA), in trial
 * (RT), trial expired.
 */
public enum SyncState {
	NR,
	RA,
	RT,
	TE
}
