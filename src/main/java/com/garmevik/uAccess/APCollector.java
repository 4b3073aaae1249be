/*
 * Records access points seen with a precise enough location in a local database for later upload,
 * and stores upload counts in a control table. collect filters an entry by location accuracy and
 * compares its error metric with the one stored for the same MAC address. It writes only new
 * entries or better ones. Every database method opens the shared database, makes one table call
 * and closes it in a finally block. An SQLException is logged and swallowed, so the readers return
 * null instead of throwing.
 */
package com.garmevik.uAccess;

import android.content.Context;
import android.database.SQLException;

import com.garmevik.database2.ApCollectorTable;
import com.garmevik.database2.ControlTable;
import com.garmevik.database2.UAccessDatabase;
import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.util.Logger;

/**
 * Manages collecting observed APs with location accuracy for later upload to
 * the server.
 * 
 */
public class APCollector
{

  private static String TAG = APCollector.class.getSimpleName();
  private UAccessDatabase database;
  private ApCollectorTable apTable;
  private ControlTable controlTable;

  public APCollector(Context context)
  {
    // Both table helpers wrap this one database object, so the open and close calls made in each
    // method govern all of their access.
    database = new UAccessDatabase(context);
    apTable = new ApCollectorTable(database);
    controlTable = new ControlTable(database);
  }

  /**
   * Evaluates if AP is eligible for collection, and if it is, collects it
   * 
   * @param info
   *          The collector information entry
   */
  public void collect(APCollectorInfo info)
  {
    // test eligibility
    if (info.getLocation() != null && info.getLocation().hasAccuracy() && info.getQuality() != null && info.getLocation().getAccuracy() < AppPreferences.getCollectAccuracyThreshold()) 
    {
      // The eligibility test has already ensured a location with accuracy and a non-null quality,
      // so errMetric can be unboxed below; rssi may still be null and is only logged.
      Integer accuracy = info.getLocation().getAccuracy();
      Integer errMetric = info.getQuality();
      Integer rssi = info.getRssi();
      
      // Being already reported only changes the log; the entry still goes through the comparison
      // and save below.
      if(info.isReported())
      {Logger.info(TAG, "UAccess server already has better errMetric. No achievement for this collection.");}

      Logger.info(TAG, "Collected AP [SSID: ", info.getName(), "]");
      Logger.info(TAG, "Accuracy: ", accuracy==null?null:accuracy.toString(), 
                  " ft RSSI: ", rssi==null?null:rssi.toString(), 
                  " ErrMetric: ", errMetric==null?null:errMetric.toString());
      
      // Null here means no stored metric for this MAC or a failed read, and either way a fresh
      // save follows.
      Integer oldErrMetric = getOldMetric(info.getMacAddress().toString());
      if(oldErrMetric != null)
      {
        Logger.info(TAG, "\tOld Entry exists. Old metric: ", Integer.toString(oldErrMetric), 
                                                         " New Metric: ", errMetric==null?null:errMetric.toString());
        // Lower is better: a new metric equal to or above the stored one leaves the row untouched.
        if(errMetric < oldErrMetric)
        {
          Logger.debug(TAG, "\tUpdating old entry.");
          
          saveEntry(info, info.getLocation(), errMetric);
        }
      }
      else
      {
        Logger.debug(TAG, "\tNo previous entry exists. Adding new entry for [", info.getName(), "]");
        
        saveEntry(info, info.getLocation(), errMetric);
      }
    }
    else
    {
      Logger.debug(TAG, "Not eligible for collection. Either Location not found or Accuracy was worse than threshold.");
    }
  }
  
  /**
   * Distance in feet for each 1 dBm RSSI step from -50 (index 0) to -100 (index 50), 51 entries in
   * all.
   */
  private static final double[] distanceTable =
  { // ft
  3.28, 3.28, 3.28, 3.28, 3.28, 6.56, 6.56, 6.56,
      6.56, 6.56, 6.56, 9.84, 9.84, 9.84, 13.12, 13.12,
      13.12, 16.40, 16.40, 19.68, 19.68, 22.96, 22.96, 26.24,
      29.52, 32.80, 36.08, 39.36, 42.64, 45.92, 52.48, 55.76,
      62.32, 65.60, 72.16, 82.00, 88.56, 98.40, 104.96, 118.08,
      127.92, 141.04, 154.16, 167.28, 183.68, 203.36, 223.04, 242.72,
      265.68, 291.92, 321.44,
          };

  private static double rssiToDistance(int rssi)
  {
    // Values outside that range are clamped: -40 gives index 0 (3.28), -110 gives index 50
    // (321.44), and -70 gives index 20 (19.68).
    return rssi > -50 ? distanceTable[0] 
    : rssi < -100 ? distanceTable[50] 
    : distanceTable[-50 - rssi];
  }
  
  /**
   * @param APMac
   * @return Existing error metric. Null otherwise
   */
  public Integer getOldMetric(String APMac)
  {
    // Returns null without opening the database when the MAC is null.
    Integer result = null;
    
    if(APMac != null)
    {
      database.openReadable();
      
      try
      {
        result = apTable.getErrorMetric(APMac);
      }
      catch(SQLException ex)
      {
        Logger.warn(TAG, "\t\tProblem while getting old entry");
        ex.printStackTrace();
      }finally{database.close();}
    }
    return result;
  }
  
  public Integer getAccuracy(String APMac) 
  {
    Integer accuracy = null;
    if (APMac != null) 
    {
      database.openReadable();
      
      try 
      {
        accuracy = apTable.getAccuracy(APMac);
      } 
      catch(SQLException ex) 
      {
        Logger.warn(TAG, "\t\tProblem while getting Accuracy");
        ex.printStackTrace();
      } 
      finally
      {
        database.close();
      }
    }
    return accuracy;
  }
  
  /**
   * Called both for a first entry and for a better metric replacing an old one; a failed write is
   * only logged, so collect cannot tell it apart from success.
   */
  private void saveEntry(APCollectorInfo info, PreciseLocation roundedLoc, int errMetric)
  {
    database.openWritable();
    
    try
    {
      apTable.saveAp(info, roundedLoc, errMetric);
    }
    catch(SQLException ex)
    {
      Logger.warn(TAG, "\tProblem with insert or update DB entry");
      ex.printStackTrace();
    }finally{database.close();}
    
  }
  
  /**
   * When a collection of data has been successfully updated with the server we
   * need to set all Active values back to false
   */
  public void clearUploadFlags()
  {
    database.openWritable();
    
    try
    {
      apTable.clearActiveStatus();
      Logger.info(TAG, "\tCleared flags for uploaded APs");
    }
    catch(SQLException ex)
    {
      Logger.warn(TAG, "\tProblem clearing flags for uploaded APs");
      ex.printStackTrace();
    }finally{database.close();}
    
    
  }
  
  /**
   * Both counts are written in one open session; if the first set throws, the second is skipped.
   */
  public void updateAchievements(int newAPs, int enhancedAPs)
  {
    database.openWritable();
    
    try
    {
      controlTable.setNewApCount(newAPs);
      controlTable.setEnhancedApCount(enhancedAPs);
      Logger.info(TAG, "\tAchievements [NewAPs: ", Integer.toString(newAPs), ", EnhancedAPs: ", Integer.toString(enhancedAPs), "]");
    }
    catch(SQLException ex)
    {
      Logger.warn(TAG, "\tProblem updating achievements in Control Table");
      ex.printStackTrace();
    }finally{database.close();}
  }
  
  public APTable getUploadableAPs()
  {
    // Stays null if the query throws.
    APTable result = null;
    
    database.openReadable();
    
    try
    {
      result = apTable.getCollectedAps();
    }
    catch(SQLException ex)
    {
      Logger.error(TAG, "SQL Exception occurred retrieving collected APs for upload.", ex);
    }finally{database.close();}
    
    return result;
  }
  
  /**
   * Squares the RSSI distance plus the location accuracy and truncates to int. Example: RSSI -70
   * and accuracy 10 give (19.68 + 10)^2 = 880.9, so 880. Null when the location has no accuracy or
   * the RSSI is null.
   */
  public static Integer computeErrMetric(PreciseLocation loc, Integer rssi)
  {
    
    // A null location also yields null; intValue truncates the squared value toward zero rather
    // than rounding it.
    return (loc != null && loc.hasAccuracy() && rssi != null)
    ? Double.valueOf(
                     Math.pow(rssiToDistance(rssi) + loc.getAccuracy(), 2))
                     .intValue()
    : null;
    
  }
}
