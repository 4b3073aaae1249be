/*
 * Joins a Wi-Fi access point and blocks the calling thread until a network-state broadcast, a
 * cancel() or the timeout ends the wait on the shared lock. It then decides the returned
 * ConnectionState and, on a confirmed connection, records the access point in the local database.
 * The cancelled and notified flags are read and written under lock. stateReceiver, which is given
 * this connector, is registered only for the span of one connect call.
 */
package com.garmevik.uAccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.garmevik.database2.AccessPointTable;
import com.garmevik.database2.UAccessDatabase;
import com.garmevik.datatypes.ConnectAttempt;
import com.garmevik.datatypes.ConnectionState;
import com.garmevik.datatypes.LocationQuality;
import com.garmevik.datatypes.ScanMode;
import com.garmevik.exceptions.InvalidValueException;
import com.garmevik.uAccess.ipc.EventListener;
import com.garmevik.util.Logger;
import com.garmevik.util.TimeoutTimer;

import java.util.Date;

public class ApConnector
{
	/**
	 * Static, so it is shared by all instances; the constructor and each connect call overwrite it
	 * with the current thread's name.
	 */
	static String logTag = ApConnector.class.getSimpleName();
	Context context;
	Boolean connected = false;
	/**
	 * The same object is reset and returned by every connect call, so a caller holding an earlier
	 * result sees later changes.
	 */
	ConnectionState result = new ConnectionState();
	Object lock = new Object();
	private WifiAccessPointManager wifiHelper = null;
	private boolean cancelled = false;
	boolean notified = false;
	String pendingBssid = null;
	EventListener listener = null;
	private BroadcastReceiver stateReceiver = new WifiStateReceiver(this);
	
	public ApConnector(Context context, EventListener listener)
	{
		this.context = context;
		this.wifiHelper = new WifiAccessPointManager(this.context);
		logTag = Thread.currentThread().getName();
		this.listener = listener;
	}
	
	/**
	 * Synchronized on this, so only one connect runs per connector at a time; cancel() and
	 * clearCancel() lock only lock, so they can run while connect is waiting.
	 */
	public synchronized ConnectionState connect(AccessPointInfo ap, long timeout, LocationQuality location)
	{
		logTag = Thread.currentThread().getName();
		// UnableToConnect is the default outcome unless the wait ends with a different state.
		result.setState(ConnectionResult.UnableToConnect);
		this.notified = false;
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Set before the receiver is registered, so it is already in place when broadcasts start
		// arriving.
		this.pendingBssid = ap.getMacAddress() != null ? ap.getMacAddress().toString() : null;
		this.context.registerReceiver(stateReceiver, filter);
		// The timeout counts from here, before connectTo runs, and the timer is given the same
		// lock as the wait.
		TimeoutTimer timer = new TimeoutTimer(this.lock, timeout);
		// If connectTo throws InvalidValueException, this freshly built attempt stays in use, and
		// its network id and enabled flag drive the rest of the method.
		ConnectAttempt state = new ConnectAttempt();
		try
		{
			state = this.wifiHelper.connectTo(ap);
		}
		catch (InvalidValueException e)
		{
			Logger.error(logTag, e.getMessage());
		}
		// The network id is recorded whether or not the connection succeeds.
		this.result.setNetworkId(state.getNetworkId());
		if (state.isEnabled())
		{
			if (this.listener != null)
			{
				this.listener.onEvent("Connecting...");
			}
			Logger.info(logTag, "          Waiting for notification of connect.");
			synchronized(this.lock)
			{
				try
				{
					// Checking the flags under the lock catches a cancel() or a state broadcast
					// issued before the wait. Its notify would otherwise be lost and the wait
					// would last until the timeout.
					if (this.cancelled == false && this.notified == false)
					{
						this.lock.wait(); // Wait for Broadcast Message
					}
				} catch(InterruptedException e){}
				timer.cancel();
			}
		}
		else
		{
			if (this.listener != null)
			{
				this.listener.onEvent("Connect Failed");
			}
			Logger.info(logTag, "          Failed to initiate connection to AP. Were credentials incorrect?");
			this.result.setState(ConnectionResult.UnableToConnect);
		}		
		this.context.unregisterReceiver(this.stateReceiver);
		// A timeout overrides any state set while waiting.
		if (timer.isTimedOut())
		{
			this.result.setState(ConnectionResult.UnableToConnect);
		}
        // The AP is recorded in the database only when it is both enabled and Connected.
        if (state.isEnabled() && result.getState() == ConnectionResult.Connected)
        {
			if (listener != null)
			{
				listener.onEvent("Connected");
			}
            Logger.info(logTag, "          Connected to SSID: ", ap.getSsid());

			UAccessDatabase db = new UAccessDatabase(this.context);
			db.openWritable();
			AccessPointTable table = new AccessPointTable(db);
			int localId = table.getLocalIdForBssid(ap.getMacAddress().toString());
			Integer errorMetric = null;
			if(location != null)
			{
				errorMetric = location.getErrorMetric();
			}

            if(localId == -1)
            {
                // Add new AP to the database
				ScanMode mode = ap.getAccessMode();
				// An access point found by scanning is stored with mode Cached; every other mode
				// is stored as it is.
				if(ap.getAccessMode().equals(ScanMode.Scan))
				{
					mode = ScanMode.Cached;
				}
                // errorMetric is null here whenever no location was supplied.
                table.insertAccessPoint(ap.getMacAddress().toString(), ap.getSsid(), ap.getPassphrase(), location, mode, ap.getApId(), errorMetric);
				Logger.info(logTag, "          Added new entry to uAccess DB SSID: ", ap.getSsid());
            }
            else
            {
                // Update last connect date on existing AP
                Date now = new Date(System.currentTimeMillis());
                // The date is stored as GMT text, which the table reads back with Date.parse.
                String date = now.toGMTString();
                table.setLastConnDate(localId, date); 
                table.updateLocationIfBetter(localId, location, errorMetric);
				Logger.info(logTag, "          Found existing entry in uAccess DB for SSID: ", ap.getSsid());
			}
            db.close();
        }			
        
		
		// Checked last, so a cancel overrides even a Connected result that has already been
		// written to the database. Clearing the flag keeps the next connect from being cancelled.
		if(this.cancelled == true)
		{
			this.cancelled = false;
			result.setState(ConnectionResult.Cancelled);
		}
		return result;
	}
	
	/**
	 * If no connect is waiting, the flag stays set, so the next connect skips its wait and returns
	 * Cancelled.
	 */
	public void cancel()
	{
		synchronized(this.lock)
		{
			this.cancelled = true;
			this.lock.notify();	
		}		
	}

	/**
	 * Drops a cancel left over from an earlier call, so that the next connect waits normally.
	 */
	public void clearCancel()
	{
		synchronized(this.lock)
		{
			this.cancelled = false;
		}
	}

}
