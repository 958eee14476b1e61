package com.lanreto.birdiesync.synchronizer;

import com.lanreto.birdiesync.message.Result;

public class SyncException3 extends Exception {

	public Result result;
	
	SyncException3(String message, int messageType) {
		super(message);
		result = new Result();
		result.code = messageType;
	}
	
	/**
	 * Appends a result parameter and returns this, so calls can be chained.
	 */
	SyncException3 withDetail(String detail) {
		this.result.addParameter(detail);
		return this;
	}
	
}
