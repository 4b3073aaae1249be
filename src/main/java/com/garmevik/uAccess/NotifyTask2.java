package com.garmevik.uAccess;

import java.util.TimerTask;

class NotifyTask2 extends TimerTask
{
    final TimeoutWaiter owner;
    private Object lock = null;
    private boolean fired;

    public NotifyTask2(TimeoutWaiter owner, Object monitor)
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
            lock.notify();
        }
    }
    public boolean hasFired()
    {
        return(fired);
    }
}
