/*
 * Listens for Wi-Fi network-state broadcasts for an ApConnector and reports the outcome of a
 * pending connection attempt through the connector's shared fields. A CONNECTED event for the
 * pending BSSID, or one with no BSSID, sets the result to Connected. A FAILED event sets
 * UnableToConnect. Both then set notified and call notify on the connector's lock.
 * OBTAINING_IPADDR also sends a progress message to the listener when one is set; all other states
 * are only logged.
 */
package com.garmevik.uAccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;

import com.garmevik.util.Logger;

class WifiStateReceiver extends BroadcastReceiver
{
	final ApConnector connector;

	WifiStateReceiver(ApConnector connector)
		{
			this.connector = connector;
		}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
		{
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			DetailedState status = networkInfo.getDetailedState();
			if (status == DetailedState.CONNECTED)
			{
				String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
				if (bssid != null)
				{
					// Upper-casing lets the exact equals check on the next line match a
					// pendingBssid stored in upper case. The decision further down ignores case
					// anyway.
					bssid = bssid.toUpperCase();
				}
				String connected = (bssid != null && bssid.equals(connector.pendingBssid) ? "(Desired)" : "(Undesired)");
				Logger.info(ApConnector.logTag, "              APC Net State Change: Connected to [", bssid, "] ", connected);
				if (bssid == null)
				{
					Logger.warn(ApConnector.logTag, "              **** NO BSSID received during CONNECT. Assuming Connected.");
				}
				// A missing BSSID counts as success, so the lock is still notified rather than the
				// event being ignored.
				if (bssid == null || bssid.equalsIgnoreCase(connector.pendingBssid))
				{
					// external expectations have been met
					connector.result.setState(ConnectionResult.Connected);
					// notified is written inside the lock before notify, so a thread synchronized
					// on the same lock sees the flag together with the wake-up.
					synchronized (connector.lock)
					{
						connector.notified = true;
						connector.lock.notify();
					}
				}

			} else if (status == DetailedState.FAILED)
			{
				Logger.info(ApConnector.logTag, "              APC Net State Change: Failed to connect");
				connector.result.setState(ConnectionResult.UnableToConnect);
				synchronized (connector.lock)
				{
					connector.notified = true;
					connector.lock.notify();
				}
			} else
			if (status == DetailedState.OBTAINING_IPADDR)
			{
				if (connector.listener != null)
				{
					connector.listener.onEvent("Getting IP Address...");
				}
				Logger.info(ApConnector.logTag, "              APC Net State Change: Obtaining IP address ...");
			}
			else if (status == DetailedState.CONNECTING)
			{
				Logger.info(ApConnector.logTag, "              APC Net State Change: Connecting ...");
			} else if (status == DetailedState.DISCONNECTED)
			{
				Logger.info(ApConnector.logTag, "              APC Net State Change: Disconnected");
			}
			else
			{
				Logger.info(ApConnector.logTag, "              APC Net State Change: state=", status.toString());
			}
		}
		else
		{
			// Only the network-state action is acted on; any other action delivered to this
			// receiver is only logged.
			Logger.info(ApConnector.logTag, "              Connect receiver received action: ", action.toString());
		}
	}
}
