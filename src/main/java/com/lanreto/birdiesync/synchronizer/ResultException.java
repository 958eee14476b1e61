/*
 * Exception carrying a Result whose code is the given message type. Detail strings are appended as
 * result parameters through chained withDetail calls.
 */
package com.lanreto.birdiesync.synchronizer;

import com.lanreto.birdiesync.message.Result;

public class ResultException extends Exception {

	public Result result;
	
	ResultException(String message, int messageType) {
		super(message);
		result = new Result();
		result.code = messageType;
	}
	
	ResultException withDetail(String detail) {
		this.result.addParameter(detail);
		return this;
	}
	
}
