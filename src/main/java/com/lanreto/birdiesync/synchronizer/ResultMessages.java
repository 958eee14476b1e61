/*
 * Turns a Result into user-facing text chosen by its code. Codes 4000 and 4001 fill
 * string-resource formats with one or two result parameters, and 4002 uses the name of the
 * result's object type. Any other code yields a plain "Unexpected result type" text with the
 * number. The short variant uses shorter resources for 4000 and 4002 and the same text as the long
 * form for 4001.
 */
package com.lanreto.birdiesync.synchronizer;

import app.sync.core.ObjectTypeInfo;
import com.lanreto.birdiesync.message.Result;

public abstract class ResultMessages {

	
	public static String describeResult(Result result) {
		
		switch (result.code) {
		case 4000: 
			// Parameters 0 and 1 fill the format's two placeholders in that order.
			return String.format(AndroidHelper.getContext().getString(R.string.result_4000_format), result.getParameterValue(0), result.getParameterValue(1));

		case 4001: 
			return String.format(AndroidHelper.getContext().getString(R.string.result_4001_format), result.getParameterValue(0));

		case 4002: 
			return String.format(AndroidHelper.getContext().getString(R.string.result_4002_format), ObjectTypeInfo.getNameOf(result.objectType));

		default:
			return "Unexpected result type = " + result.code;
		}
	}
	
	public static String describeShortResult(Result result) {
		
		switch (result.code) {
		case 4000: 
			// The short text for 4000 takes no parameters.
			return AndroidHelper.getContext().getString(R.string.result_4000_short);

		case 4001: 
			return String.format(AndroidHelper.getContext().getString(R.string.result_4001_format), result.getParameterValue(0));

		case 4002: 
			return String.format(AndroidHelper.getContext().getString(R.string.result_4002_short_format), ObjectTypeInfo.getNameOf(result.objectType));

		default:
			return "Unexpected result type = " + result.code;
		}
	}
	
}
