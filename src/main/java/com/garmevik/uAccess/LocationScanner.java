package com.garmevik.uAccess;

import android.content.Context;
import android.location.LocationManager;

import com.garmevik.datatypes.LocationAndScanResults;
import com.garmevik.util.Logger;
import com.garmevik.util.TimeoutTimer;

/**
 * Runs one location request at a time under scanLock. The timers, the fix thread and cancelRequest
 * are all given scanLock to wake it.
 */
public class LocationScanner
{
  private Object scanLock = new Object();
  private Object stateLock = new Object(); // to lock data members
  private long lastScanTime = 0;
  private Context context = null;
  private boolean wantsLocation = true;
  private long lastDuration = 0;
  private boolean cancelRequested = false;
  private Boolean waitFlag = false;
  private final Object waitLock = new Object(); // guards waitFlag and waitingThread
  private Thread waitingThread = null;
  private boolean fastFix = true;
  private boolean allowNetwork = true;
  
  public LocationScanner(Context context)
  {
    this.context = context;
  }
  
  private boolean isWantsLocation()
  {
    synchronized (stateLock)
    {
      return wantsLocation;
    }
  }
  
  public void setFastFix(boolean allowFastFix)
  {
    fastFix = allowFastFix;
  }
  
  public void setAllowNetwork (boolean allowNetwork)
  {
    synchronized (stateLock)
    {
      this.allowNetwork = allowNetwork;
    }
  }
  
  private boolean isAllowNetwork()
  {
    synchronized (stateLock)
    {
      return allowNetwork;
    }
  }
  
  /**
   * Blocks for up to maxWaitTime ms. Returns empty results when no provider is available, on
   * cancel or on interrupt. If gpsEngageTime is set, GPS updates start only after that many ms,
   * and only when GPS is one of several providers.
   */
  public LocationAndScanResults getLocation(long maxWaitTime, Long gpsEngageTime, float desiredAccuracy, int accuracyMarginPercent)
  {
    LocationAndScanResults locations = null;
    long timeEntered = System.currentTimeMillis();
    
    synchronized (scanLock)
    {
      LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

      boolean allowWifi = isWantsLocation();
      boolean shouldAllowNetwork = isAllowNetwork();
      
      // wantsLocation is cleared below and never set back in this class, so only the first request
      // can include the network provider.
      boolean shouldIncludeNetwork = allowWifi && shouldAllowNetwork;
      
      LocationFixThread locationFix = new LocationFixThread(context, lm, scanLock, desiredAccuracy, accuracyMarginPercent, shouldIncludeNetwork);
      
      locationFix.setPassiveAllowed(fastFix);
      
      int providerCount = locationFix.getProviderCount();
      boolean shouldWaitForGps = locationFix.isGpsAvailable();
      
      // with a single provider, don't wait for gps
      
      if(providerCount == 1 && shouldWaitForGps)
      {
        shouldWaitForGps = false;
      }
      
      // if no providers, return empty results
      if(providerCount == 0)
      {
        // Returns before any timer starts, leaving lastScanTime and lastDuration unchanged.
        locations = new LocationAndScanResults();
        return locations;
      }

      // timer that notifies scanLock when the maximum wait time elapses
      TimeoutTimer timer = new TimeoutTimer(scanLock, maxWaitTime);

      // if a GPS engage time is defined, start a timer
      TimeoutTimer retryTimer = null;
      
      if(gpsEngageTime != null && shouldWaitForGps)
      {
        retryTimer = new TimeoutTimer(scanLock, gpsEngageTime);
      }

      synchronized (stateLock)
      {
        wantsLocation = false;
      }

      // start receivers
      locationFix.start();
      
      boolean isEngaged = false;
      boolean retrying = false;

      while (!retrying)
      {
        try
        {
          // nothing's happened yet, sleep while the location
          // request do its thing
          if (!cancelRequested) {scanLock.wait();}
          
          /*
           * We were notified and woke up. One of these will be true:
           *    GPS engage time elapsed
           *    Timeout
           *    Location was found
           *    StopRequest was made
           */
          
          // If we have a retry timer, kill it
          if (retryTimer != null) {retryTimer.cancel();}
          
          // The first wakeup after the GPS timer fires only starts GPS and loops to wait again;
          // any other wakeup ends the loop.
          if (!isEngaged && retryTimer != null
               && retryTimer.isTimedOut())
          {
            locationFix.startGpsUpdates();
            isEngaged = true;
          }
          else // we were notified to wake up 
          // either we have a location or this was a kill request
          {
            retrying = true;
            
            // Kill the timer
            timer.cancel();
            boolean didTimeOut = timer.isTimedOut();
            
            // Grab location only if the request was not cancelled
            if (!cancelRequested)
            {
              // If we timed out (not on cancel) then we need
              // to shut down the listener first.
              if (didTimeOut)
              {
                // shut off listeners
                locationFix.stopListening();
              }

              // this should grab the last location out of the listeners
              locations = locationFix.getResults();
            }
            else // a cancel request was issued.
            {
              // clear the flag
              cancelRequested = false;
              
              // shut off listeners
              locationFix.stopListening();
              
              // base reply will be returned
              locations = new LocationAndScanResults();
              
              // A cancelled request also returns here without updating lastScanTime or
              // lastDuration.
              return locations;
            }
          }
        } // end try
        catch (InterruptedException e)
        {
          // interrupted: stop the timers and listeners, return empty results
          timer.cancel();
          if (retryTimer != null) {retryTimer.cancel();}
          locationFix.stopListening();
          locations = new LocationAndScanResults();
          retrying = true;
        }
        catch (Exception e)
        {
          Logger.error("uAccessSvc", "Caught Exception in location handler!", e);
          retrying = true;
        }
      }

      lastScanTime = System.currentTimeMillis();
    }
    // Includes time spent waiting for scanLock behind another request.
    lastDuration = lastScanTime - timeEntered;
    return locations;
  }
  
  public long getLastDuration()
  {
    return lastDuration;
  }
  
  /**
   * Sleeps only for what remains of the interval since the last completed scan. Example: interval
   * 30000 ms and last scan 12000 ms ago give an 18000 ms sleep. There is no wait before the first
   * scan or once a cancel is pending.
   */
  public void waitBeforeRetry(long retryInterval)
  {
    String threadName = Thread.currentThread().getName();
    long millisSinceRequest = 0;
    long waitTime = 0;
    synchronized (scanLock) {
      if (lastScanTime != 0)
      {
        millisSinceRequest = System.currentTimeMillis() - lastScanTime;
        // wait only the remainder of the retry interval
        waitTime = retryInterval - millisSinceRequest;
      }
    }
    if (waitTime > 0 && cancelRequested == false)
    {
      synchronized (waitLock)
      {
        Logger.info(threadName, "  Waiting for ",
                    Long.toString(waitTime),
                    " ms before reattempting to get location.");
        waitingThread = Thread.currentThread();
        waitFlag = true;
      }
      try
      {
        Thread.sleep(waitTime);
      } catch (InterruptedException iex)
      {
      }
      synchronized (waitLock)
      {
        waitFlag = false;
        waitingThread = null;
      }
    }
  }
  
  /**
   * Sets the flag and wakes getLocation, then interrupts a thread sleeping in waitBeforeRetry. The
   * flag stays set until the next getLocation takes the cancel path or clearCancel runs.
   */
  public void cancelRequest()
  {
    synchronized (scanLock)
    {
      this.cancelRequested = true;
      scanLock.notify();
    }
    
    synchronized (waitLock)
    {
      if (waitFlag)
      {
        waitingThread.interrupt();
      }
    }
  }
  
  public boolean isCancelRequested() 
  {
    boolean retVal = false;
    synchronized (scanLock)
    {
      retVal = cancelRequested;
    }
    return retVal;
  }
  
  public void clearCancel()
  {
    synchronized (scanLock)
    {
      cancelRequested = false;
    }
  }
  
}
