/*
 * Reads cached access points from the local uAccess database, filtered by security mode and by
 * whether only open APs are wanted, and narrows them to those within a distance in feet of a
 * location. Each query opens its own UAccessDatabase for reading, loads through
 * AccessPointTable.loadCachedAps and closes it, so no connection is kept between calls. The nearby
 * path chains such a query with filterNearby, which turns an unknown or null location into null so
 * that filterWithin yields an empty table. storeAccessPoint writes the blocked flag of one AP,
 * found by its BSSID, through a separately opened writable database.
 */
package com.garmevik.uAccess;

import android.content.Context;

import com.garmevik.database2.AccessPointTable;
import com.garmevik.database2.UAccessDatabase;
import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.GeoLocation;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.SecurityMode;
import com.garmevik.util.GeoDistance;
import com.garmevik.util.Logger;

import java.util.Enumeration;

public class AccessPointLocator
{
    private Context context = null;
    /**
     * Evaluated once when the class is initialised, so it holds the name of the thread that first
     * loaded the class, not the caller's; filterWithin uses it as the log tag.
     */
    private final static String threadName = Thread.currentThread().getName();

    public AccessPointLocator(Context context)
    {
        this.context = context;
    }

    public APTable lookupAccessPoints(SecurityMode securityFilter, boolean listOpenApsOnly)
    {
        return queryAccessPoints(securityFilter, listOpenApsOnly);
    }

    /**
     * Same query as lookupAccessPoints, except that newInventory is handed to loadCachedAps, which
     * decides how it shapes the returned table.
     */
    public APTable lookupAccessPointsInto(SecurityMode securityFilter, APTable newInventory, boolean listOpenApsOnly)
    {
        return queryAccessPointsInto(securityFilter, newInventory, listOpenApsOnly);

    }

    /**
     * defaultRadius is the distance in feet passed to filterNearby; a null or unknown location
     * gives an empty table.
     */
    public APTable lookupNearby(PreciseLocation there, double defaultRadius, SecurityMode securityFilter, boolean listOpenApsOnly, boolean localConfinement) {
        return filterNearby(queryAccessPoints(securityFilter, listOpenApsOnly), there, defaultRadius);
    }

    private APTable queryAccessPoints(SecurityMode securityFilter, boolean listOpenApsOnly)
    {
        // A new database helper is created for each call and closed again after the single load,
        // so no open connection outlives the call.
        UAccessDatabase database = new UAccessDatabase(context);
        AccessPointTable cacheTable = new AccessPointTable(database);

        // Open the database for read access.
        database.openReadable();
        // Read access points from DB
        APTable accessPoints = cacheTable.loadCachedAps(securityFilter, null, listOpenApsOnly);
        // Close the database
        database.close();

        return(accessPoints);
    }

    private APTable queryAccessPointsInto(SecurityMode securityFilter, APTable newInventory, boolean listOpenApsOnly)
    {
        UAccessDatabase database = new UAccessDatabase(context);
        AccessPointTable cacheTable = new AccessPointTable(database);

        // Open the database for read access.
        database.openReadable();
        // Read access points from DB
        APTable accessPoints = cacheTable.loadCachedAps(securityFilter, newInventory, listOpenApsOnly);
        // Close the database
        database.close();

        return(accessPoints);
    }

    public APTable filterNearby(APTable accessPoints, PreciseLocation there, double distanceFt)
    {
        GeoLocation location = null;

        // An unknown fix is treated like no fix: location stays null and filterWithin then keeps
        // nothing.
        if ((there != null) && (!there.isUnknown()))
            location = there;

        return(filterWithin(accessPoints, location, distanceFt));
    }

    public APTable filterWithin(APTable accessPoints, GeoLocation location, double distanceFt)
    {
        // Entries are put under their original keys, so the result is a subset of accessPoints
        // keyed the same way; an empty input or one with no APs in range gives an empty table,
        // never null.
        APTable nearbyAccessPoints = new APTable();

        // Collect all access points that lie within the given distance.
        for (Enumeration<MacAddress> enAps = accessPoints.keys(); enAps.hasMoreElements();)
        {
            MacAddress mac = enAps.nextElement();
            AccessPointInfo obj = accessPoints.get(mac);
            PreciseLocation apLocation = obj.getLocation();

            // An AP with no stored location is skipped, and so is every AP when location is null.
            if ((apLocation != null) && (location != null))
            {
                double dist = GeoDistance.distanceFeetBetween(location, apLocation);
                // The bound is inclusive: with distanceFt 300, an AP 300 ft away is kept and one
                // 300.5 ft away is dropped.
                if (dist <= distanceFt)
                {
                    // Found one that's close enough.
                    MacAddress objMac = obj.getMacAddress();
                    Logger.info(threadName, "      Found AP within ", Double.toString(distanceFt), "ft.: [", obj.getSsid(),"]  BSSID: [",(objMac == null ? "not available" : objMac.toString()), "]");

                    nearbyAccessPoints.put(mac, obj);
                }
            }
        }

        return(nearbyAccessPoints);
    }

    /**
     * The context parameter, not the field set in the constructor, is used to reach the database.
     */
    public void storeAccessPoint(final Context context, final AccessPointInfo apInfo, boolean isBlocked)
    {
        UAccessDatabase database = new UAccessDatabase(context);

        database.openWritable();
        AccessPointTable table = new AccessPointTable(database);
        // The BSSID string selects the local row id, so apInfo and its MAC address must be
        // non-null, and the writable open has to come before the table is used.
        int localId = table.getLocalIdForBssid(apInfo.getMacAddress().toString());
        table.setBlocked(localId, isBlocked);
        database.close();
    }
}
