package com.garmevik.uAccess.sleep;

import android.os.Handler;
import com.garmevik.util.Logger;

/**
 * This state implements the behavior of a common "timer-interrupt." It specializes a generic timer interrupt that execute an action once the 
 * timer expires.
 */
public abstract class TimerState extends BaseSleepState implements Runnable
{
	/** The interrupt handler for the timer. */
	private Handler handler = new Handler();

	/** This flag records whether the timer is armed or not; we use it to determine whether we need to remove a 
	 * callback from the handler upon deactivation. */
	private boolean timerArmed = false;
	
	/** The timer length in milliseconds. */
	private int delayMs;
	
	/** This flag indicates whether the timer has expired or not. */
	private boolean timedOut = false;

	/**
	 * Creates and initializes the given state object using its containing state machine controller.
	 * @param ctrlr the shared state machine controller.
	 * @param value the current state of the override value (may be null).
	 * @param delayMs the number of milliseconds to count before the timer expires
	 */
	protected TimerState(SleepHost ctrlr, Boolean value, int delayMs)
	{
		// The Handler field is created with this object, so run() is posted to the Looper of the
		// thread that constructs the state.
		super(ctrlr, value);
		synchronized (lock) {
			timedOut = false;
			timerArmed = false;
			this.delayMs = delayMs;
		}
	}

	/**
	 * Handler call from the timer after the amount of time specified has expired.
	 * This method performs the common timer interrupt behavior, deferring to 
	 * an "onTimeout" method on what to do when the timer expires.
	 */
	@Override
	public void run()
	{
		Logger.info(getTag(), "    ", getStateName(), ": Timer has expired.");
		synchronized (lock) {
			// A run() that arrives after deactivate cleared the flag does nothing, so a replaced
			// state never fires its timeout.
			if (timerArmed) {
				timedOut = true;
				timerArmed = false;
				// onTimeout runs inside this state's lock. Its setState deactivates this same
				// state, which re-enters the lock and finds the timer already disarmed.
				onTimeout();
			}
		}
	}

	/**
	 * activation override: starts the timer.
	 */
	@Override
	public void activate()
	{
		super.activate();
		// Start the transition timer. If nothing happens in the requisite amount of time, we transition to 
		// the next phase of the state machine.
		Logger.info(getTag(), "    ", getStateName(), ": Starting ", Integer.toString(delayMs), " ms. timer.");
		// delayMs is in milliseconds. run() executes on the Handler's Looper thread.
		handler.postDelayed(this, delayMs);
		synchronized (lock) {
			timerArmed = true;
			timedOut = false;
		}
	}
	
	/**
	 * Cancels the timer if it is still armed.
	 */
	@Override
	public void deactivate()
	{
		super.deactivate();
		synchronized (lock) {
			if (timerArmed) {
				// This drops the pending run() so that the replaced state's timer never fires.
				handler.removeCallbacks(this);
				timerArmed = false;
				Logger.info(getTag(), "    ", getStateName(), ": Cancelling callbacks for timer handler");
				Logger.info(getTag(), "    ", getStateName(), ": Deactivated");
			}
		}
	}

	/**
	 * Fires when the timer expires.
	 */
	protected abstract void onTimeout();
}
