/*
 * Callback that UriChangeObserver invokes when the content it watches changes.
 */
package com.lanreto.birdiesync.synchronizer;

public interface ContentChangeListener {
	void onContentChanged();
}
