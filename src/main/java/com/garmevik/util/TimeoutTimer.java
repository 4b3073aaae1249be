/*
 * Schedules one TimeoutTask that notifies the given lock after interval milliseconds; cancel stops
 * the timer and also wakes a thread waiting on that lock.
 */
package com.garmevik.util;

import java.util.Timer;

public class TimeoutTimer extends Timer {

	TimeoutTask timeoutTask = null;

	public TimeoutTimer(Object lock, long interval) {
		super();
		this.timeoutTask = new TimeoutTask(lock);
		schedule(this.timeoutTask, interval);
	}

	public boolean isTimedOut() {
		return this.timeoutTask.isTimedOut();
	}

	@Override
	public void cancel() {
		super.cancel();
    	timeoutTask.notifyWaiter();
	}
}
