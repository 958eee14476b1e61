/*
 * Watches one content URI and lets a thread block until a change arrives. observe closes the
 * condition variable and registers the observer. onChange calls the optional listener and then
 * opens the variable, which releases waitForChange. unobserve unregisters the observer, and
 * finalize also calls it.
 */
package com.lanreto.birdiesync.synchronizer;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;

import com.lanreto.birdiesync.tool.TraceLogger;

import java.lang.reflect.UndeclaredThrowableException;

public class UriChangeObserver extends ContentObserver {
	ConditionVariable changeSignal;
	ContentChangeListener listener;
	
	public UriChangeObserver(Handler handler) {
		super(handler);
		listener = null;
		changeSignal = new ConditionVariable();
	}
	
	public void observe(Uri uri) {
		// Closing first makes a later waitForChange wait for a change that arrives after this
		// call, not one seen before it.
		changeSignal.close();
		AndroidHelper.getContext().getContentResolver().registerContentObserver(uri, false, this);
	}
	
	public void setListener(ContentChangeListener listener) {
		this.listener = listener;
	}
	
	public void unobserve() {
		if (AndroidHelper.getContext() == null)
			TraceLogger.error("ApplicationContext context null");
		
		if (AndroidHelper.getContext().getContentResolver() == null)
			TraceLogger.error("Content resolver null");
		
		try {
			AndroidHelper.getContext().getContentResolver().unregisterContentObserver(this);
		} catch (Exception e) {
			TraceLogger.errorWithException("Error when unregistering content observer", e);
			throw new UndeclaredThrowableException(e);
		}
	}
	
	/**
	 * Returns false if no change opened the signal within timeoutMillis; once opened, the signal
	 * stays open until the next observe.
	 */
	public boolean waitForChange(long timeoutMillis) {
		return changeSignal.block(timeoutMillis);
	}
	
	@Override
	public boolean deliverSelfNotifications() {
		return false;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		unobserve();
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		
		ContentChangeListener currentListener = listener;
		if (currentListener != null)
			currentListener.onContentChanged();
		
		changeSignal.open();
	}
}
