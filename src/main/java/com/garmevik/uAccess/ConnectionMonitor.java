/*
 * Watches one Wi-Fi connection until it degrades or the caller cancels, and reports the reason as
 * a ConnectionStatus. monitor() registers a network-state receiver and a Timer task that is given
 * monitorLock, then loops. Each pass waits on monitorLock; after every wake-up it checks the
 * cancel flag, the last detailed network state, the supplicant state and the RSSI, and returns on
 * the first bad sign. cancel() wakes the loop from another thread, and the finally block releases
 * the receiver and the timer on every exit.
 */
package com.garmevik.uAccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.garmevik.uAccess.ipc.ConnectionMonitorSettings;
import com.garmevik.util.Logger;

import java.util.Timer;

public class ConnectionMonitor {
	/**
	 * getInstance() creates it lazily under monitorLock, and every caller shares it, because the
	 * constructor is private.
	 */
	static ConnectionMonitor instance = null;
	/**
	 * Used as the log tag. It starts as the name of the thread that loads the class and is
	 * replaced by the calling thread's name on each monitor() call.
	 */
	static String threadName = Thread.currentThread().getName();
	static Object monitorLock = new Object();

	/**
	 * Guards only lastMonitoredNetworkId, so its getter and setter never contend for monitorLock.
	 */
	private static Object stateLock = new Object();

	/**
	 * Set by cancel() and reset by the loop when the loop returns Cancelled. If cancel() is called
	 * while no monitor() is running, the flag stays set and ends the next monitor() on its first
	 * pass, unless clearCancel() runs first.
	 */
	private boolean cancelled = false;
	private int lastMonitoredNetworkId = -1; // No active network
	NetworkInfo.DetailedState lastDetailedState = null;
	private Integer requestedNetworkId = null;
	private Timer pollTimer = null;
	private boolean waiting = false;

	private ConnectionMonitor() {
	}

	static ConnectionMonitor getInstance() {
		synchronized (monitorLock) {
			if (instance == null) {
				instance = new ConnectionMonitor();
			}
			return instance;
		}
	}
	
	public int getMonitoredNetworkId() {
		synchronized (stateLock) {
			return lastMonitoredNetworkId;
		}
	}
	
	public void setMonitoredNetworkId(int value) {
		synchronized (stateLock) {
			lastMonitoredNetworkId = value;
		}
	}

	/**
	 * The poll interval is a quarter of the monitor interval, for example 20000 ms gives 5000 ms. The
	 * timer is rebuilt only when that value changes.
	 */
	private long adjustPollInterval(ConnectionMonitorSettings settings, long oldInterval) {
		long newInterval = settings.getMonitorInterval() / 4;
		if (newInterval != oldInterval) {
			Logger
					.info(threadName, "        Adjusting interval from ",
							Long.toString(oldInterval), " ms. to ", Long
									.toString(newInterval), " ms.");
			// pollTimer must already exist; monitor() creates it before the first call. The
			// replacement timer first fires one full new interval later.
			pollTimer.cancel();
			pollTimer = new Timer();
			pollTimer.schedule(new NotifyTask (this, monitorLock),
					newInterval, newInterval);
		}

		return newInterval;
	}

	
	

	public ConnectionStatus monitor(ConnectionMonitorSettings settings, Context context, Integer networkId) {

		long notificationMillis = 0L;
		ConnectionStatus result = ConnectionStatus.Cancelled;
		threadName = Thread.currentThread().getName();
		requestedNetworkId = networkId;
		try {
			recordMonitoredNetwork (context, networkId);
			
			IntentFilter filter = new IntentFilter(
			WifiManager.NETWORK_STATE_CHANGED_ACTION);
	  
	      context.registerReceiver(wifiStateReceiver, filter);
	      
			// First poll is in 1/4 of the time.
			notificationMillis = settings.getMonitorInterval() / 4;
			int poorRssiIterations = 0;
			int loopCount = 0;
			pollTimer = new Timer();
			pollTimer.schedule(new NotifyTask(this, monitorLock), notificationMillis,notificationMillis);
			while (true) {
				try {
					// Runs at the top of every pass, so a changed monitor interval takes effect
					// before the next wait.
					notificationMillis = adjustPollInterval(settings, notificationMillis);
					synchronized (monitorLock) {
						// The flag is tested under the same lock that cancel() uses. A cancel that
						// arrives before the wait is therefore not missed, and the loop does not
						// block forever.
						if (!cancelled) {
							waiting = true;
							monitorLock.wait();
							waiting = false;
						} else {
							Logger.info(threadName, "              Monitor Cancelled prior to wait!");							
						}
					}

					if (cancelled) {
						cancelled = false;
						result = ConnectionStatus.Cancelled;
						break;
					}
					
					// A mismatch is only logged; monitoring goes on.
					if (requestedNetworkId != null && getMonitoredNetworkId() != requestedNetworkId) {
						Logger.warn(threadName, "Expected to be monitoring Network ID ", Integer.toString(requestedNetworkId), " instead of ", Integer.toString(getMonitoredNetworkId()));
					}
					
					synchronized (monitorLock) {
						// If we have detected DISCONNECT then break the while loop or keep twiddling
						// our thumbs waiting for the alarm to expire.
						if (lastDetailedState != null) {
							switch (lastDetailedState) {
							case DISCONNECTED:
								Logger.info(threadName, "              Connection Monitor detected DISCONNECT.");
								result = ConnectionStatus.Disconnected;
								return result;
							case FAILED:
								Logger.info(threadName, "              Connection Monitor detected FAILED.");
								result = ConnectionStatus.Failed;
								return result;
							case IDLE:
								// Immediately tier down as soon as IDLE is detected.
								Logger.info(threadName, "              Connection Monitor detected IDLE.");
								result = ConnectionStatus.Idle;
								return result;
							} // End switch
						}
					}

					// Also check the supplicant state and RSSI in case no DISCONNECT broadcast arrives.
					WifiInfo info = WifiAccessPointManager.getConnectionInfo(context);
					if (info != null) {
						int rssi = info.getRssi();
						int threshold = settings.getDisconnectThreshold();

						if (isDisconnectedState(info.getSupplicantState())) {
							Logger.info(threadName, "              RSSI Monitor detected DISCONNECTed state.");
							result = ConnectionStatus.Disconnected;
							return result;
						}

						loopCount++;
						if (loopCount % 4 == 0) {
							Logger.info(threadName, "              RSSI:", Integer.toString(rssi), " < ",
									Integer.toString(threshold));
						}
						// Counts consecutive weak polls, and one reading at or above the threshold
						// resets the count. With a 20000 ms monitor interval the poll is 5000 ms,
						// so four weak readings in a row, about 20 s, return
						// RssiFellBelowThreshold.
						if (rssi < threshold) {
							poorRssiIterations++;
							if (poorRssiIterations >= 4) {
								result = ConnectionStatus.RssiFellBelowThreshold;
								return result;
							} else {
								Logger.info(threadName,
										"              Warning: Low Rssi (",
										Integer.toString(rssi), ")");

							}
						} else {
							poorRssiIterations = 0;
						}

					} else {
						Logger
								.warn(threadName,
										"            Unable to monitor RSSI. No connection info available.");
					}
				} catch (InterruptedException ex) {
				} catch (Exception ex) {
					// Interrupts and other exceptions do not end the loop; it moves on to the next
					// wait.
					Logger.error(threadName, "Exception", ex);
				}
			} // while
		} finally {
			context.unregisterReceiver(wifiStateReceiver);
			pollTimer.cancel();
			pollTimer = null;
		}
		return result;
	}
	
	private void recordMonitoredNetwork (Context context,
			                Integer myNetworkId) {
		// An ID from the caller wins. Otherwise the ID of the current connection is used, and if
		// no WifiManager is returned the previous value is kept (-1 on a fresh instance).
		if (myNetworkId != null) {
			setMonitoredNetworkId (myNetworkId);
			Logger.info(threadName, "              Setting Last Monitored Network ID = ", Integer.toString(getMonitoredNetworkId()), " (specified by caller)");
		} else {
			WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				setMonitoredNetworkId (wm.getConnectionInfo().getNetworkId());
				Logger.info(threadName, "              Setting Last Monitored Network ID = ", Integer.toString(getMonitoredNetworkId()), " (Current Connection)");
			}
		}
	}

	

	/**
	 * DISCONNECTED, DORMANT and INACTIVE count as lost; every other supplicant state lets
	 * monitoring continue.
	 */
	private boolean isDisconnectedState(SupplicantState state) {
		boolean result = false;
		switch (state) {
		case DISCONNECTED:
		case DORMANT:
		case INACTIVE: {
			result = true;
			break;
		}
		}
		
		return result;
	}

	private BroadcastReceiver wifiStateReceiver = new MonitorStateReceiver (this);
	
	public void cancel() {
		synchronized (monitorLock) {
			cancelled = true;
			monitorLock.notify();
		}
	}
	
	public void clearCancel() {
		synchronized (monitorLock) {
			cancelled = false;
		}
	}
	
	public boolean isWaiting() {
		synchronized (monitorLock) {
			return waiting;
		}
	}
}
