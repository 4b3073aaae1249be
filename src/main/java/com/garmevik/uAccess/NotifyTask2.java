package com.garmevik.uAccess;

import java.util.TimerTask;

class NotifyTask2 extends TimerTask
{
    final MotionDetector2 owner;
    private Object lock = null;
    private boolean fired;

    public NotifyTask2(MotionDetector2 owner, Object monitor)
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
