package com.garmevik.util;

import java.util.TimerTask;

// An implementation of the TimerTask class that takes an object,
// and signals the object when it has timed out.
public class TimeoutTask extends TimerTask {

	Object lock = null;
	Boolean timedOut = false;

	public TimeoutTask(Object lock) {
		this.lock = lock;
		this.timedOut = false;
	}

	@Override
	public void run() {
		Logger.logThreadId();
	    
		Thread.currentThread().setName("uAccessSvc:TimeoutTask");
	    synchronized(this.lock) {
            synchronized(this.timedOut){
                this.timedOut = true;
            }
    		this.lock.notify();
		}
	}

	public boolean isTimedOut() {
		synchronized (this.timedOut) {
			return this.timedOut.booleanValue();
		}
	}
	
	/**
	 * Wakes the waiter without setting the flag, so it can tell this apart from a timeout.
	 */
	public void notifyWaiter() {
		synchronized(this.lock) {
			this.lock.notify();
		}
	}
}
