package com.garmevik.uAccess;

import android.telephony.TelephonyManager;

/**
 * Provides a translation method for network types.
 * 
 * 
 */
public class NetworkTypeNames
{

  /**
   * Translates a network type constant to a meaningful name
   * 
   * @param networkType
   *          Constant to be decoded
   * 
   * @return Network name, or "unknown" for unknown or unlisted network types
   */
  public static String getNetworkTypeName(int networkType)
  {
    // Any type not listed below, including NETWORK_TYPE_UNKNOWN and any other TelephonyManager
    // constant, falls through to "unknown". Each case must break, or the next name would overwrite
    // it.
    String networkName = "unknown";
    switch (networkType)
    {
    case TelephonyManager.NETWORK_TYPE_CDMA:
      networkName = "CDMA";
      break;
    case TelephonyManager.NETWORK_TYPE_EDGE:
      networkName = "EDGE";
      break;
    case TelephonyManager.NETWORK_TYPE_HSDPA:
      networkName = "HSDPA";
      break;
    case TelephonyManager.NETWORK_TYPE_HSUPA:
      networkName = "HSUPA";
      break;
    case TelephonyManager.NETWORK_TYPE_IDEN:
      networkName = "iDen";
      break;
    case TelephonyManager.NETWORK_TYPE_EVDO_0:
      networkName = "EVDO Rev0";
      break;
    case TelephonyManager.NETWORK_TYPE_EVDO_A:
      networkName = "EVDO RevA";
      break;
    case TelephonyManager.NETWORK_TYPE_EVDO_B:
      networkName = "EVDO RevB";
      break;
    case TelephonyManager.NETWORK_TYPE_GPRS:
      networkName = "GPRS";
      break;
    case TelephonyManager.NETWORK_TYPE_UMTS:
      networkName = "UMTS";
      break;
    }
    return networkName;
  }
}
