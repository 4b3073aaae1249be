/*
 * Timer task that, on each run, wakes one thread waiting on the lock object it was given.
 */
package com.garmevik.uAccess;

import java.util.TimerTask;

class NotifyTask extends TimerTask {

	final ConnectionMonitor owner;
	private Object lock;
	
	public NotifyTask(ConnectionMonitor monitor, Object monitorLock) {
		this.owner = monitor; 
		lock = monitorLock;
	}

	@Override
	public void run (){
		synchronized (lock) {
	        // notify requires holding the lock's monitor, which is why the synchronized block is
	        // needed; otherwise it throws IllegalMonitorStateException.
	        lock.notify();
        	return;
		}
    }
}
