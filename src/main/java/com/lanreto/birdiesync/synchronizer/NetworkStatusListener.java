package com.lanreto.birdiesync.synchronizer;

/**
 * Receives the synchronizer once the application has started it.
 */
interface NetworkStatusListener {
	void onStatus(SynchronizerThread synchronizer);
}
