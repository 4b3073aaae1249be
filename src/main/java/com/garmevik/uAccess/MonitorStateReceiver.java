/*
 * Listens for broadcasts and feeds Wi-Fi network state changes to a ConnectionMonitor; other
 * actions are ignored. Each state change stores the new detailed state in owner.lastDetailedState.
 * When the state means the link has ended, it wakes the monitor by notifying
 * ConnectionMonitor.monitorLock. Any not-connected state other than DISCONNECTED is then stored
 * again as DISCONNECTED, or as IDLE when the screen is off.
 */
package com.garmevik.uAccess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.garmevik.util.Logger;

/**
 * Shares ConnectionMonitor.monitorLock with the monitor. The new state is published and the
 * monitor is woken under that lock.
 */
class MonitorStateReceiver extends BroadcastReceiver
{

  final ConnectionMonitor owner;

  MonitorStateReceiver(ConnectionMonitor owner)
  {
    this.owner = owner;
  }

  /**
   * Receiver for Wi-Fi network state change broadcasts. Records the new
   * connection state in the monitor and wakes the monitor when the connection
   * is lost.
   * 
   * @param context
   *          Calling context
   * @param intent
   *          The received broadcast intent
   */
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    // we only care about network state change events
    if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
    {
      NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
      NetworkInfo.DetailedState state;

      // The field is written and read back under the same lock the monitor uses.
      synchronized (ConnectionMonitor.monitorLock)
      {
        owner.lastDetailedState = netInfo.getDetailedState();
        // The local copy keeps the checks below on this broadcast's value even if the field is
        // rewritten later.
        state = owner.lastDetailedState;
      }

      // if we received a state that tells us we're done with wifi
      if (state != null)
        switch (state)
        {
        // These three states end the Wi-Fi session, so the monitor is woken to react.
        case IDLE:
        case FAILED:
        case DISCONNECTED:
        {
          // Wake up our monitor
          synchronized (ConnectionMonitor.monitorLock)
          {
            // notify wakes at most one thread waiting on the lock; a notify while nobody is
            // waiting has no effect.
            ConnectionMonitor.monitorLock.notify();
          }

          break;
        }
        // Other states wake nobody here, but the not-connected check below can still wake the
        // monitor.
        default:
        {

        }
        }

      // Any other not-connected state, such as CONNECTING, is rewritten to DISCONNECTED, or kept
      // as IDLE when the screen is off, and the monitor is woken again.
      if (netInfo.isConnected() == false
          && state != NetworkInfo.DetailedState.DISCONNECTED)
      {
        // For example, CONNECTING with isConnected false is stored as DISCONNECTED. IDLE with the
        // screen on is also stored as DISCONNECTED, and because the switch above already woke the
        // monitor for IDLE, it is woken a second time. The final log shows the broadcast state,
        // not the rewritten one.
        Logger.warn(ConnectionMonitor.threadName,
                    "              Monitor Detected NO Connectivity. Issuing DISCONNECT");

        // if we're idle while the screen is off, keep the idle state
        // instead of reporting a disconnect
        if (isScreenOff(context)
            && state == NetworkInfo.DetailedState.IDLE)
        {
          owner.lastDetailedState = NetworkInfo.DetailedState.IDLE;
        } else
        {
          owner.lastDetailedState = NetworkInfo.DetailedState.DISCONNECTED;
        }

        synchronized (ConnectionMonitor.monitorLock)
        {
          ConnectionMonitor.monitorLock.notify();
        }
      }

      // Log the new state
      Logger.info(ConnectionMonitor.threadName,
                  "              Monitor Detected Connection State Change: ",
                  state == null ? "{null}"
                      : state.toString());
    }
  }

  /**
   * Returns true when the screen is off, and false if the PowerManager call throws.
   */
  private boolean isScreenOff(Context context)
  {
    // A null PowerManager throws inside the try as well, so that case also yields false.
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

    boolean screenOn = false;
    try
    {
      // screen on = interactive, so screen off = not interactive
      screenOn = !powerManager.isScreenOn();
    } catch (Exception e)
    {
    }

    return screenOn;
  }
}
