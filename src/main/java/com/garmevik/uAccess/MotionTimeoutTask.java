/*
 * Ends a MotionWaiter wait when a Timer fires. run sets fired and notifies the shared monitor
 * under its lock, and the waiter then calls hasFired to tell a timeout from any other wake-up.
 */
package com.garmevik.uAccess;

import java.util.TimerTask;

class MotionTimeoutTask extends TimerTask
{
    final MotionWaiter owner;
    private Object lock = null;
    private boolean fired;

    public MotionTimeoutTask(MotionWaiter owner, Object monitor)
    {
        this.owner = owner;
        lock  = monitor;
        fired = false;
    }

    /**
     * Wakes one thread waiting on the monitor. The monitor must be non-null, since synchronizing
     * on null throws NullPointerException.
     */
    @Override
    public void run()
    {
        synchronized(lock)
        {
            fired = true;
            lock.notify();
        }
    }
    public boolean hasFired()
    {
        return(fired);
    }
}
