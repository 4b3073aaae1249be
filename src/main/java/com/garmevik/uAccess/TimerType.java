/*
 * Timer kinds addressed by ordinal; fromIndex maps an index back, giving Undefined for negative or
 * too-large values.
 */
package com.garmevik.uAccess;

public enum TimerType
{
  Undefined, // 0
  ConnectionMonitorInterval, // 1
  MotionCheckTimeout, // 2
  LocationRetrievalTimeout; // 3

  static public TimerType fromIndex(int index)
  {
    TimerType result;

    try
    {
      result = values()[index];
    } catch (ArrayIndexOutOfBoundsException ex)
    {
      result = Undefined;
    }
    return result;
  }
}
