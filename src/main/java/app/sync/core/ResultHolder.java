/*
 * Shares one lazily created Result through the synchronized getInstance. reset calls clear on that
 * same Result rather than replacing it, so references already taken from getResult still see the
 * current object.
 */
package app.sync.core;

import com.lanreto.birdiesync.message.Result;

public class ResultHolder
{
	public static final synchronized ResultHolder getInstance()
	{
		if (instance == null)
			instance = new ResultHolder();
		return instance;
	}
	
	public void
	reset()
	{
		result.clear();
	}

	public
	Result
	getResult()
	{
		return result;
	}

	Result result = new Result();
	private
	static
	ResultHolder instance;

}
