package com.lanreto.birdiesync.synchronizer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs a Looper so other threads can post to getHandler. The handler is null until run has created
 * it.
 */
public class NotifierThread extends Thread {
	Handler handler = null;
	
	NotifierThread() {
		setName("Notifier");
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	@Override
	public void run() {
		Looper.prepare();
        
        handler = new Handler() {
              @Override
              public void handleMessage(Message msg) {
              }
        };

        Looper.loop();
	}
}
