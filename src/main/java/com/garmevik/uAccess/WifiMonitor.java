/*
 * Polls the WiFi manager every intervalMs milliseconds on its own thread and logs each change of
 * the enabled state, plus the very first reading. The loop has no exit condition of its own, so
 * interrupting the thread is the only way it ends. A null application context or a null
 * WifiManager makes the thread log an error and return without polling.
 */
package com.garmevik.uAccess;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.garmevik.util.Logger;

public class WifiMonitor
    extends Thread
{
    /**
     * Polling period in milliseconds: 20 ms gives about 50 readings per second.
     */
    private long intervalMs = 20;
    private Context appContext = null;

    public WifiMonitor(Context context)
    {
        // Make sure we're using the application context, and not some activity context.
        appContext = context.getApplicationContext();
    }

    @Override
    public void run()
    {
        Thread.currentThread().setName("WifiMonitor");
        // Thread.run with no Runnable target does nothing, so this call has no effect on a monitor
        // built by this constructor.
        super.run();
        Logger.logThreadId();

        Logger.info("WifiMonitor", "WiFiMonitor: Monitor Starting. Monitoring every ",Long.toString(intervalMs), " ms.");
        if(appContext == null)
        {
            Logger.error("WifiMonitor", "WiFiMonitor: Application Context is null!. Monitor Exiting.");
        }
        else{
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if(wifiManager != null)
            {
                // wasEnabled holds the previous reading. firstTime forces the first reading to be
                // logged whatever it is.
                boolean wasEnabled = false;
                boolean enabled = false;
                boolean firstTime = true;
                while(true) {
                    // Example: readings enabled, enabled, disabled log Detected Enable on the
                    // first pass, nothing on the second and Detected Disable on the third.
                    enabled = wifiManager.isWifiEnabled();
                    if (enabled) {
                        if ((firstTime == true) || (enabled != wasEnabled))
                            Logger.info("WifiMonitor", "WiFiMonitor: Detected Enable");
                    }
                    else{
                        if ((firstTime == true) || (enabled != wasEnabled))
                            Logger.info("WifiMonitor", "WiFiMonitor: Detected Disable");
                    }
                    wasEnabled = enabled;
                    firstTime = false;
                    try
                    {
                        Thread.sleep(intervalMs);

                    } catch (InterruptedException e)
                    {
                        Logger.info("WifiMonitor", "WiFiMonitor: Monitor Interrupted");
                        Logger.debug("WifiMonitor", "WiFiMonitor: Exiting Thread");
                        // An interrupt that arrives outside the sleep sets the interrupt flag, and
                        // the next sleep then throws at once, so the loop still ends within one
                        // more pass.
                        break;
                    }
                }
            }
            else{
                Logger.error("WifiMonitor", "WiFiMonitor: WiFi Manager object is null!. Monitor Exiting.");
            }
        }
    }
}
