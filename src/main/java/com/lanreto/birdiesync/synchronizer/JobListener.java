/*
 * Callback that receives the main job service once it becomes available.
 */
package com.lanreto.birdiesync.synchronizer;

interface JobListener {

	void onJobServiceAvailable(MainJobService mainJobService);

}
