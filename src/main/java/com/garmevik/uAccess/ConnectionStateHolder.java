package com.garmevik.uAccess;

import com.garmevik.datatypes.PreciseLocation;

/**
 * Static holder of the current and previous scan state. Setters touch only the current state; only
 * updateState moves it into previous, and never while the current location is unknown.
 */
public class ConnectionStateHolder
{
  private static ApInfo currentState = new ApInfo();
  private static ApInfo previousState = new ApInfo();
  
  public static void updateState()
  {
    // Replace the previous state with a known current one, unless the
    // previous state found no APs above the connect threshold and the
    // current location is not finer.

    if(currentState.getLocation().isKnown())
    {
      if(previousState.getStatus() == ScanOutcome.NoAPsAboveConnectThreshold)
      {
        if(currentState.getLocation().isFinerThan(previousState.getLocation()))
        {previousState = new ApInfo(currentState);}
      }
      else
      {previousState = new ApInfo(currentState);}
    }
  }

  public static void setLocation(PreciseLocation newLocation)
  {currentState.setLocation(newLocation);}
  
  public static void setStatus(ScanOutcome newStatus) 
  {currentState.setStatus(newStatus);}

}
