/*
 * Lets threads block until another thread opens the gate or aborts the wait. One ReentrantLock and
 * its Condition guard the opened and aborted flags. setOpen(true) signals one waiter and leaves
 * the gate open, so later waits return at once. abort signals one waiter, which clears the flag
 * and throws AbortedException, so each abort is consumed by a single wait.
 */
package com.lanreto.birdiesync.tool;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class BlockingGate
{
	public class AbortedException extends Exception
	{
	}
	
	boolean opened;
	boolean aborted;
	ReentrantLock lock;
	Condition condition;
	
	public BlockingGate()
	{
		this.opened = false;
		this.aborted = false;
		lock = new ReentrantLock();
		condition = lock.newCondition();
	}
	
	public void await() throws AbortedException, InterruptedException
	{
		lock.lock();
		try
		{
			if (!opened)
			{
				// Waits again on a wake-up that neither opened nor aborted the gate.
				do
					condition.await();
				while (!opened && !aborted);
				// The flag is cleared before throwing, so the next wait does not see the same
				// abort again.
				if (aborted)
				{
					this.aborted = false;
					throw new AbortedException();
				}
			}
			this.aborted = false;
		}
		finally
		{
			lock.unlock();
		}
	}
	
	public boolean awaitTimeout(long msec)
			throws AbortedException, InterruptedException
	{
		boolean signaled = true;
		lock.lock();
		try
		{
			if (!opened)
			{
				signaled =
						condition.await(msec, TimeUnit.MILLISECONDS);
				// A timeout makes await return false. An abort that arrived during the wait is
				// still reported as AbortedException rather than as a timeout.
				if (aborted)
				{
					this.aborted = false;
					throw new AbortedException();
				}
			}
			this.aborted = false;
		}
		finally
		{
			lock.unlock();
		}
		return signaled;
	}
	
	public boolean isOpen()
	{
		return opened;
	}
	
	public void abort()
	{
		lock.lock();
		this.aborted = true;
		condition.signal();
		lock.unlock();
	}
	
	public void clearAbort()
	{
		lock.lock();
		this.aborted = false;
		lock.unlock();
	}
	
	public void setOpen(boolean open)
	{
		lock.lock();
		// The signal is sent before opened is set, but woken threads cannot leave await until this
		// thread unlocks, so they see the new value.
		if (open)
			condition.signal();
		this.opened = open;
		lock.unlock();
	}
	
}
