package com.lanreto.birdiesync.synchronizer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs a Looper so other threads can post to getHandler, which waits until run has created the
 * handler.
 */
public class NotifierThread extends Thread {
	Handler handler = null;
	
	NotifierThread() {
		setName("Notifier");
	}
	
	/**
	 * Waits for run to create the handler.
	 */
	public synchronized Handler getHandler() {
		while (handler == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return handler;
	}
	
	@Override
	public void run() {
		Looper.prepare();
        
        synchronized (this) {
            handler = new Handler() {
                  @Override
                  public void handleMessage(Message msg) {
                  }
            };
            notifyAll();
        }

        Looper.loop();
	}
}
