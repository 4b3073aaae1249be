/*
 * Blocks a caller until motion is sensed, a timeout passes or another thread calls stopWait.
 * detectMotion holds lock for the whole call: it schedules a MotionTimeoutTask, starts a
 * MotionDetector with the same lock and threshold, and waits. lock.wait releases the monitor, so
 * the task, the detector and stopWait can get in to notify. stopped records a stop request so that
 * one made outside a wait still ends the next call; clearStop discards it.
 */
package com.garmevik.uAccess;

import android.content.Context;
import android.hardware.SensorManager;

import com.garmevik.util.Logger;

import java.util.Timer;

public class MotionWaiter
{
	/**
	 * Takes the name of the thread that loaded the class, fixed once at class initialization.
	 */
	private static final String tag = Thread.currentThread().getName();
	Context context = null;
	/**
	 * This single monitor is handed to the timer task and the detector, and it is the one stopWait
	 * and clearStop synchronize on.
	 */
	private Object lock = new Object();
	private boolean stopped = false;
	private Timer timer = null;
	
	public MotionWaiter(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Returns the measured force in G, or 0 on timeout, stopWait() or interrupt. The timer task
	 * and the sensor listener share lock to end the wait.
	 */
	public double detectMotion(long timeout, double threshold)
	{
		synchronized (this.lock)
		{
        	MotionTimeoutTask t = new MotionTimeoutTask(this, this.lock);
        	this.timer = new Timer();
        	// The timeout is a delay in milliseconds, as Timer.schedule takes it, and the task
        	// runs once.
        	this.timer.schedule(t, timeout);
			SensorManager manager = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);
			MotionDetector motion = new MotionDetector(manager, this.lock, threshold);  
			motion.start();
			try
			{
				// A stopWait() issued before this point is caught here, since its notify would be
				// lost.
				if (this.stopped == false)
				{
					this.lock.wait();
				}
				// Cancelling after the wait keeps a pending timeout from waking a later call on
				// the same lock.
				this.timer.cancel();
				if (this.stopped == true)
				{
					// The stop flag is cleared so the next call is not aborted straight away.
					this.stopped = false;
					return 0;
				}
				// A fired timer overrides this with 0.0, even if the detector recorded a force.
				double result = motion.getForce();
				if (t.hasFired())
				{
					Logger.info(tag, "      Timeout occured.");
					result = 0.0;
				}
				else
				{
					Logger.info(tag, "      Motion Detected: ", Double.toString(result), "G");
				}
				return result;				
			}
			catch(InterruptedException e)
			{
			} 
			finally
			{
				// The sensor is stopped on every exit path.
				motion.shutdown();
			}	
			// Reached only when the wait was interrupted.
			return 0.0;
		}
	}
	
	public void stopWait()
	{
		synchronized (this.lock)
		{
			this.stopped = true;
			
			// If detectMotion is waiting, this wakes it; otherwise the flag alone makes the next
			// call return 0 at once.
			this.lock.notify();
		}
	}
	
	public void clearStop()
	{
		synchronized (this.lock)
		{
			this.stopped = false;
		}
	}
}
