package com.garmevik.uAccess;

import com.garmevik.datatypes.LocationAndScanResults;
import com.garmevik.uAccess.ipc.SpeedFilterSettings;
import com.garmevik.util.DistanceCalculator;
import com.garmevik.util.Logger;
import com.garmevik.util.TimeoutTimer;

/**
 * Decides whether a scheduled AP scan can be skipped because the device is moving fast. Samples
 * come in through updateLocation, and shouldSkipScan compares the last accepted sample with the
 * pending one.
 */
public class LocationSpeedFilter
{
  private LocationAndScanResults lastLocation = null;
  private LocationAndScanResults pendingLocation = null;
  
  private SpeedFilterSettings settings = null;
  private Object waitLock = new Object();
  private Thread waitingThread = null;
  private String threadName;
  
  public LocationSpeedFilter(SpeedFilterSettings speedFilterSettings)
  {
    settings = speedFilterSettings;
    threadName = Thread.currentThread().getName();
  }
  
  /**
   * Accepts only known locations whose accuracy is at or below settings.getMaxAccuracy(), and
   * returns false and changes nothing otherwise. Once the previous accepted sample is at least
   * getSampleDistanceFeet() away or getSampleIntervalMillis() ms older, it becomes the pending
   * sample for the speed check.
   */
  public boolean updateLocation(LocationAndScanResults currentLocation)
  {
    boolean retVal = false;
    // Refreshed on each call so log lines name the thread that supplied the sample.
    threadName = Thread.currentThread().getName();
    int maxAccuracy = settings.getMaxAccuracy();
    
    if (currentLocation.isKnown() && currentLocation.hasAccuracy()
        && currentLocation.getAccuracy() <= maxAccuracy)
    {
      // if not first location, see if pendingLocations need to be computed and set
      if (lastLocation != null)
      {
        double maxDistance = settings.getSampleDistanceFeet();
        long maxTimeMillis = settings.getSampleIntervalMillis();
        long currentDistance = DistanceCalculator.minDistanceTravelled(lastLocation, currentLocation);
        long elapsedTime = currentLocation.getTimestamp() - lastLocation.getTimestamp();

        if (currentDistance >= maxDistance || elapsedTime >= maxTimeMillis)
        {
          pendingLocation = new LocationAndScanResults(lastLocation);
        }
      }

      // update last location
      lastLocation = new LocationAndScanResults(currentLocation);
      retVal = true;

      Logger.debug(threadName, "      Using current location for speed calculation purposes");
    }

    return retVal;
  }
  
  public boolean shouldSkipScan()
  {
    return checkPowerSave(lastLocation, pendingLocation);
  }
  
  private boolean checkPowerSave(LocationAndScanResults lastLocationForPS,
                        LocationAndScanResults pendingLocationForPS)
  {
    LocationAndScanResults oldResults = lastLocationForPS;
    LocationAndScanResults newResults = pendingLocationForPS;
    String threadName = Thread.currentThread().getName();
    long minTime = settings.getSampleIntervalMillis();
    double minDistanceFt = settings.getSampleDistanceFeet();

    boolean returnVal = false;

    // Determine if we need to do an autoscan?
    long distanceMoved = 0;

    distanceMoved = DistanceCalculator.minDistanceTravelled(oldResults,
                                                            newResults);

    // A scan is skipped only if all of these hold: distance strictly above getSampleDistanceFeet(),
    // elapsed time strictly above getSampleIntervalMillis(), speed at or above
    // getSpeedThresholdMph(), and no AP shared between the two samples.
    if (distanceMoved > minDistanceFt)
    {
      // Allow power save

      long elapsedTime = DistanceCalculator.elapsedTime(oldResults,
                                                        newResults);

      if (elapsedTime > minTime)
      {
        // Allow power save

        int currSpeed = 0;
        int mphThreshold = settings.getSpeedThresholdMph();

        // calculate speed
        currSpeed = DistanceCalculator.roundedMilesPerHour(distanceMoved,
                                                        elapsedTime);

        if (currSpeed >= mphThreshold)
        {
          // User is over max speed. Skip scheduled scans 
          // unless we know the old and the new APs have
          // at least one in common.
          if (oldResults.overlapsWith(newResults)) 
          {
            Logger.info(threadName,
                      "  No Power Save 3: Found same scanned AP in both compared locations.");
            returnVal = false;
          } 
          else 
          {
            Logger.info(threadName,
                        "  Power Save 3: AP Scan Skipped. Speed ",
                        Integer.toString(currSpeed), " > ",
                        Integer.toString(mphThreshold), ".");
            returnVal = true;
          }
        } 
        else 
        {
          Logger.debug(threadName, "  No Power Save 3: Speed = ",
                       Integer.toString(currSpeed), " mph < ",
                       Integer.toString(mphThreshold), ".");
        }

      } 
      else 
      {
        Logger.debug(threadName,
                  "  No Power Save 3: Elapsed time is only ",
                  Long.toString(elapsedTime), " ms.");
      }

    } 
    else 
    {
      Logger.debug(threadName,
                "  No Power Save 3: Distance moved is only ",
                Long.toString(distanceMoved), " ft.");
    }
    return returnVal;
  }

  /**
   * Blocks for getRecheckWaitMillis() ms. Returns true only when the timer ran out; an interrupt from
   * cancelWait, or any other wakeup before the timer fires, returns false.
   */
  public boolean waitForRecheck()
  {
    boolean retVal = false;
    String myThreadName = Thread.currentThread().getName();
    
    long duration = settings.getRecheckWaitMillis();
    // Duration is in ms, so 90000 logs as 90 seconds.
    Logger.info(myThreadName, "      High Speed: Waiting for ", Long.toString(duration / 1000),
                " seconds before rechecking location");
    
    synchronized (waitLock)
    {
      // Set and cleared under waitLock, so cancelWait can only interrupt this thread while it sits
      // in wait(), which releases the lock.
      waitingThread = Thread.currentThread();
      TimeoutTimer timer = new TimeoutTimer(waitLock, duration);
      
      try
      {
        waitLock.wait();
        retVal = true;
      }
      catch (InterruptedException iex)
      {
        Logger.info(myThreadName, "      High Speed Wait Interrupted.");
        // do nothing about it
      }
      
      timer.cancel();
      waitingThread = null;
      // only a completed timeout counts as a full wait
      if(!timer.isTimedOut())
      {retVal = false;}
    }
    
    return retVal;
  }
  
  public void cancelWait()
  {
    synchronized (waitLock)
    {
      if (waitingThread != null) {waitingThread.interrupt();}
    }
  }
}
