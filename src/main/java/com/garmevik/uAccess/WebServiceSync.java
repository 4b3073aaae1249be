/*
 * Brings the local access point database into line with the web service. refreshMissingKeys loads
 * access points that lack a remote id, asks AccessPointIdClient for ids keyed by BSSID text,
 * copies them into each entry's apId, and writes them back. removeDeauthorized loads the cached
 * access points by id, asks DeauthorizedClient which of them are deauthorized, and deletes those
 * from the database and then from AccessPointClient's static cache. Each database step opens and
 * closes its own UAccessDatabase.
 */
package com.garmevik.uAccess;

import android.content.Context;

import com.garmevik.database2.AccessPointTable;
import com.garmevik.database2.UAccessDatabase;
import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.uAccess.webservice.AccessPointClient;
import com.garmevik.uAccess.webservice.AccessPointIdClient;
import com.garmevik.uAccess.webservice.DeauthorizedClient;
import com.garmevik.util.Logger;

import java.util.Enumeration;
import java.util.Hashtable;

public class WebServiceSync
{
    private String serviceUrl;
    private String serviceKey;
    private String serviceId;
    /**
     * Holds the name of the thread that built this instance; refreshMissingKeys and applyKeys log
     * under the calling thread's name instead.
     */
    private String tag;

    public WebServiceSync(String serviceUrl, String serviceKey, String serviceId)
    {
        this.serviceUrl = serviceUrl;
        this.serviceKey = serviceKey;
        this.serviceId = serviceId;
        this.tag = Thread.currentThread().getName();

        Logger.debug(this.tag, "Using Web Service at [", serviceUrl, "]");
    }


    // Fetches and stores web service keys for APs in the database that lack them
    public void refreshMissingKeys(Context context)
    {
        APTable missingAps = loadApsWithoutKeys(context);
        Logger.debug(Thread.currentThread().getName(), "There are ", Integer.toString(missingAps.size()), " APs in the db with missing Web Service Keys");
        // An empty table skips both the web service call and the database write.
        if(missingAps.size() > 0)
        {
            // fetchKeys puts each key into the AP's apId field, and saveKeys then writes those
            // ids to the database.
            fetchKeys(missingAps);
            saveKeys(missingAps, context);
        }
    }

    /**
     * Returns false only when the fetch or a deletion throws. The database is cleaned before the
     * cache, so a failure in the cache step leaves the database already changed. loadCachedApsById
     * runs outside the try, so its exceptions propagate instead of giving false.
     */
    public boolean removeDeauthorized(Context context)
    {
        boolean success = true;
        Hashtable apsById = loadCachedApsById(context);
        try
        {
            Logger.debug(tag, "Checking ", Integer.toString(apsById.size()), " cached UAccess APs for deauthorization.");
			APTable deauthorized = fetchDeauthorized(apsById);
			Logger.debug(tag, Integer.toString(deauthorized.size()), " AP(s) have been deauthorized.");
            deleteFromDb(context, deauthorized);
            deleteFromCache(deauthorized);
        }
        catch(Exception e)
        {
            Logger.error(tag, "An exception occurred attempting to get the Deauthorized AP List from the web service.");
            success = false;
        }
        return success;
    }

    private APTable loadApsWithoutKeys(Context context)
    {
        UAccessDatabase db = new UAccessDatabase(context);
        AccessPointTable table = new AccessPointTable(db);
        db.openReadable();
        APTable result = table.loadApsMissingRemoteId();
        db.close();
        return result;
    }

    private void fetchKeys(APTable apTable)
    {
        AccessPointIdClient client = new AccessPointIdClient(this.serviceUrl, this.serviceKey, this.serviceId);
        // fetchAccessPointIds receives this map, and applyKeys then reads the values from the same
        // map; an entry still holding an empty string counts as not found.
        Hashtable bssids = buildKeyMap(apTable);
        client.fillAccessPointIds(bssids);
        applyKeys(apTable, bssids);
    }

    private Hashtable buildKeyMap(APTable aps)
    {
        Hashtable result = new Hashtable();
        Enumeration keys = aps.keys();
        while(keys.hasMoreElements())
        {
            MacAddress macAddress = (MacAddress)keys.nextElement();
            // Keys are the BSSID text and values start empty. Addresses whose text is equal share
            // one entry.
            result.put(macAddress.toString(), "");
        }
        return result;
    }

    private void applyKeys(APTable aps, Hashtable retrievedKeys)
    {
        Enumeration keys = retrievedKeys.keys();
        int foundKeys = 0;
        while(keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            String value = (String)retrievedKeys.get(key);
            // Hashtable cannot hold null values, so value is never null here; an empty string
            // means the service gave no key.
            if(value.length() > 0)
            {
                foundKeys++;
                // The string is parsed back into a MacAddress because the table is keyed by
                // MacAddress; a BSSID that matches no entry is only logged.
                MacAddress macAddress = MacAddress.parse(key);
                AccessPointInfo info = aps.get(macAddress);
                if(info != null)
                {
                    // The apId field holds the web service key until saveKeys stores it.
                    info.setApId(value);
                }
                else
                {
                    Logger.debug(Thread.currentThread().getName(), "AP w/BSSID=[", macAddress.toString(), "] could not be found.");
                }
            }
        }
        // foundKeys counts non-empty values, including unmatched ones. For example, 3 entries with
        // 2 keys, one of them unmatched, log 2 but set only 1 apId.
        Logger.debug(Thread.currentThread().getName(), "Retrieved Web Service Keys for ", Integer.toString(foundKeys), " APs");
    }

    private void saveKeys(APTable aps, Context context)
    {
        UAccessDatabase db = new UAccessDatabase(context);
        AccessPointTable table = new AccessPointTable(db);
        db.openWritable();

        try
        {
            Enumeration keys = aps.keys();
            while(keys.hasMoreElements())
            {
                MacAddress macAddress = (MacAddress)keys.nextElement();
                AccessPointInfo info = aps.get(macAddress);
                // Entries whose apId is null or empty make no database call and stay as they were.
                String apUuid = info.getApId();
                if(apUuid != null && apUuid.length() > 0)
                {
                    table.setWebsvcKey(macAddress, apUuid);
                }
            }
        }
        finally
        {
            db.close();
        }
    }

    private Hashtable loadCachedApsById(Context context)
    {
        UAccessDatabase db = new UAccessDatabase(context);
        AccessPointTable table = new AccessPointTable(db);
        db.openReadable();
        Hashtable result = table.loadUAccessApsWithIds();
        db.close();
        return result;
    }

    private void deleteFromDb(Context context, APTable removableEntries)
    {
        UAccessDatabase db = new UAccessDatabase(context);		
        AccessPointTable table = new AccessPointTable(db);
        db.openWritable();
        // removeEntries returns the number of rows removed, and it is logged against the number
        // requested, so a gap shows entries that were not in the database.
        int removed = table.removeEntries(removableEntries);
        Logger.debug(tag, "Removed ", Integer.toString(removed), " of ", Integer.toString(removableEntries.size()), " deauthorized APs from database.");	
        db.close();
    }

    private void deleteFromCache(APTable entries)
    {
        // As with the database, the cache removal count is logged against the number of
        // deauthorized entries.
        int removed = AccessPointClient.removeCachedAccessPoints(entries);
        Logger.debug(tag, "Removed ", Integer.toString(removed), " of ", Integer.toString(entries.size()), " deauthorized APs from internal cache.");
    }

    private APTable fetchDeauthorized(Hashtable apsById) throws Exception
    {
        // A new client is built on each call from the same URL, key and id given to the
        // constructor.
        DeauthorizedClient client = new DeauthorizedClient(this.serviceUrl, this.serviceKey, this.serviceId);
        return client.getDeauthorizedAccessPoints(apsById);
    }
}
