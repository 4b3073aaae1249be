/*
 * Stores and reads Wi-Fi access point records in the SQLite table "ap", with the schema built from
 * the NetworkColumn definitions filtered by each column's minimum schema version. The static
 * methods give the create, upgrade, downgrade and rebuild SQL for the database holder. Instance
 * methods insert, delete, update and query rows through the database that TableDao supplies. Every
 * insert, update and delete runs while holding DatabaseHolder.getLock(), but the queries do not
 * take it. Loaded rows are rebuilt into AccessPointInfo objects through AccessPointInfoBuilder and
 * gathered into an APTable keyed by MAC address, or a Hashtable keyed by web service key.
 */
package com.garmevik.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garmevik.database.DatabaseHolder;
import com.garmevik.database.TableDao;
import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.GeoLocation;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.Precision;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.datatypes.ScanMode;
import com.garmevik.datatypes.SecurityMode;
import com.garmevik.uAccess.AccessPointInfo;
import com.garmevik.uAccess.AccessPointInfoBuilder;
import com.garmevik.util.Logger;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AccessPointTable extends TableDao
{
	/**
	 * Gives the CREATE statement for the current schema: version 2, the same target that the
	 * version 1 upgrade rebuilds into.
	 */
	public static String createTableSql ( )
	{
		return buildCreateTableSql ("ap", 2);
	}

	static public String buildCreateTableSql (String tableName, Integer maxVersion)
	{
		// Columns are emitted in enum declaration order, so a column's position in the table
		// follows its place in NetworkColumn. A null maxVersion includes every column. With
		// maxVersion 1, only columns whose minVersion is at most 1 appear.
		NetworkColumn[] def = NetworkColumn.values ();
		StringBuilder sb = new StringBuilder ();
		sb.append ("CREATE TABLE ");
		sb.append (tableName);
		sb.append (" (");

		// Build column definitions
		boolean first = true;
		for (NetworkColumn aDef : def)
		{
			if ((null == maxVersion) || (aDef.minVersion <= maxVersion))
			{
				if (first)
				{
					first = false;
				}
				else
				{
					sb.append (", ");
				}
				sb.append (aDef.columnName);
				// A column with a null or empty definition is written as a bare name, and its type
				// is left to SQLite.
				if (aDef.columnDefinition != null && aDef.columnDefinition.length () > 0)
				{
					sb.append (" ");
					sb.append (aDef.columnDefinition);
				}
			}
		}
		sb.append (");");
		return sb.toString ();
	} // end buildCreateTableSql (String tableName, Integer maxVersion)

	/**
	 * Maps the schema version being upgraded from to its SQL. Only version 1 needs work. Version 2
	 * and unknown versions return an empty Vector, so the caller runs nothing.
	 */
	static public Vector upgradeStatements (int version)
	{
		Vector ret = new Vector ();
		switch (version)
		{
			case 1:
				ret = buildV1Upgrade ();
				break;
			case 2:
			default:
				break;
		} // end switch
		return ret;
	}

	static private Vector buildV1Upgrade ()
	{
		// Rebuilds the table from the version 1 layout into the version 2 layout. It passes both
		// column lists plus the version 2 CREATE statement, so the copy step can tell which
		// columns exist on each side.
		return TableDao.getRebuildStatementsWithColumns (
			"ap",
			getColumnList (1),
			getColumnList (2),
			buildCreateTableSql ("ap", 2));
	}

	/**
	 * Versions 1 and 2 both rebuild the table at the requested version, which drops any column
	 * whose minVersion is above it. Any other version yields an empty Vector.
	 */
	static public Vector downgradeStatements (int version)
	{
		Vector ret = new Vector ();
		switch (version)
		{
			case 1:
			case 2:
				ret = rebuildStatements (version);
				break;
			default:
				break;
		} // end switch
		return ret;
	}

	/**
	 * The column list and the CREATE statement come from the same version filter, so the rebuilt
	 * table has exactly the listed columns in the same order.
	 */
	static public Vector rebuildStatements (int version)
	{
		return getRebuildStatements (
			"ap",
			getColumnList (version),
			buildCreateTableSql ("ap", version));
	}

	/**
	 * Builds the comma-separated column names, with no spaces, that exist at the given version, in
	 * enum order, for example "a,b,c". A version below every minVersion gives an empty string.
	 */
	static private String getColumnList (int version)
	{
		StringBuilder strBuff = new StringBuilder ();
		NetworkColumn[] e = NetworkColumn.values();

		boolean firstCol = true;
		for (NetworkColumn aE : e)
		{
			if (aE.minVersion <= version)
			{
				if (!firstCol)
				{
					strBuff.append (',');
				}
				else
				{
					firstCol = false;
				}
				strBuff.append (aE.columnName);
			}
		}
		return strBuff.toString ();
	}

	public AccessPointTable (DatabaseHolder dbMgr)
	{
		// Binds this DAO to the table name "ap", which the SQL in the methods below also uses
		// directly.
		super (dbMgr, "ap");
	}

	// --------------------------------- Insert -----------------------------------
	public long insertAccessPoint (
		String sBssid,
		String sSsid,
		String sPassphrase,
		PreciseLocation location,
		ScanMode source,
		String apId,
		Integer errorMetric)
	{
		// Position fields stay null when no location is given, so latitude, longitude and accuracy
		// are stored as SQL NULL.
		Double dLatitude = null;
		Double dLongitude = null;
		Integer accuracyFt = null;
		if (location != null)
		{
			dLatitude = location.getLatitude ();
			dLongitude = location.getLongitude ();
			accuracyFt = location.getAccuracy ();
			Logger.debug (this.databaseName, "APTable (insert): Got accuracyFt from location: ", accuracyFt == null ? null : accuracyFt.toString ());
		}

		// The last connection time is set to the moment of insertion, not to a value supplied by
		// the caller.
		long start = System.currentTimeMillis ();
		Date locationLastConnectionDate = new Date (start);

		ContentValues itemValues = new ContentValues ();
		itemValues.put (NetworkColumn.SSID.columnName, sSsid);
		itemValues.put (NetworkColumn.BSSID.columnName, sBssid);
		// The scan mode is stored as its enum ordinal, and the loaders turn it back with
		// ScanMode.fromOrdinal. Reordering ScanMode would therefore change the meaning of stored
		// rows. A null source throws here, before anything is written.
		itemValues.put (NetworkColumn.SOURCE.columnName, source.ordinal ());
		itemValues.put (NetworkColumn.PASSPHRASE.columnName, sPassphrase);
		itemValues.put (NetworkColumn.LATITUDE.columnName, dLatitude);
		itemValues.put (NetworkColumn.LONGITUDE.columnName, dLongitude);
		// Stored as GMT text, the form the loaders read back with Date.parse in any locale.
		itemValues.put (NetworkColumn.LAST_CONN_DATE.columnName, locationLastConnectionDate.toGMTString ());
		itemValues.put (NetworkColumn.ACCURACY.columnName, accuracyFt);
		// New rows start unblocked, with no venue name or description. Those fields are set by
		// other methods.
		itemValues.put (NetworkColumn.BLOCKED.columnName, 0);
		itemValues.putNull (NetworkColumn.NAME.columnName);
		itemValues.putNull (NetworkColumn.DESCRIPTION.columnName);
		itemValues.put (NetworkColumn.WEBSVC_KEY.columnName, apId);
		itemValues.put (NetworkColumn.ERR_METRIC.columnName, errorMetric);

		Logger.info (this.databaseName, "APTable (insert): errMetric ", errorMetric == null ? null : errorMetric.toString ());

		synchronized (DatabaseHolder.getLock ())
		{
			// Returns the new row ID from SQLiteDatabase.insert, which is -1 when the insert
			// fails. The local key column is not supplied here, so its value comes from the
			// table's own definition.
			return getDatabase ().insert (
				"ap",
				null,
				itemValues);
		}
	}

	// --------------------------------- Delete -----------------------------------
	public boolean removeEntry (long localDbId)
	{
		// Deletes by the local row key and returns true when at least one row was removed. A key
		// with no row gives false.
		Logger.info (this.databaseName, "APTable: removeEntry:(", Long.toString (localDbId), ")");
		synchronized (DatabaseHolder.getLock ())
		{
			return 0 < getDatabase ().delete ("ap",
				NetworkColumn.LOCAL_DB_KEY.columnName + "=" + localDbId,
				null);
		}
	}

	public int removeEntries (APTable deleteSet)
	{
		int numRemoved = 0;
		// Entries whose local ID is null were never matched to a stored row, so they are skipped
		// and not counted. The result is the number of rows actually deleted, for example 2 when 3
		// entries are passed and one has no ID.
		for (AccessPointInfo ap : deleteSet.values ())
		{
			Integer id = ap.getLocalId ();
			if (id != null && removeEntry ((long) id.intValue ()))
			{
				++numRemoved;
			}
		}
		return numRemoved;
	}

	// --------------------------------- Update -----------------------------------
	public boolean setBlocked (long nDbId, boolean blocked)
	{
		boolean loaded = false;
		ContentValues itemValues = new ContentValues ();

		// Blocked is stored as an integer flag, 1 or 0. The loaders treat any value above 0 as
		// blocked.
		itemValues.put (
			NetworkColumn.BLOCKED.columnName,
			blocked ? 1 : 0);
		String whereClause = NetworkColumn.LOCAL_DB_KEY.columnName + "=" + nDbId;
		synchronized (DatabaseHolder.getLock ())
		{
			final SQLiteDatabase db = getDatabase ();
			int nRows = db.update ("ap", itemValues, whereClause, null);
			boolean success = nRows > 0;
			if (success)
			{
				loaded = true;
			}
		}
		return loaded;
	}

	/**
	 * The text is stored exactly as given. loadCachedAps and dumpDb pass it to Date.parse, so it
	 * must be in a form that Date.parse accepts, such as the GMT string written on insert, or
	 * reading that row will throw.
	 */
	public boolean setLastConnDate (long nDbId, String lastConnDate)
	{
		boolean loaded = false;
		ContentValues itemValues = new ContentValues ();

		itemValues.put (NetworkColumn.LAST_CONN_DATE.columnName, lastConnDate);
		synchronized (DatabaseHolder.getLock ())
		{
			final SQLiteDatabase db = getDatabase ();
			int nRows = db.update (
				"ap",
				itemValues,
				NetworkColumn.LOCAL_DB_KEY.columnName + "=" + nDbId,
				null);
			boolean success = nRows > 0;
			if (success)
			{
				loaded = true;
			}
		}
		return loaded;
	}

	/**
	 * Sets the web service key on every row whose BSSID equals the MAC's string form. Returns true
	 * when any row changed. The MAC must be non-null, because it is formatted for the log before
	 * the update runs.
	 */
	public boolean setWebsvcKey (MacAddress mac, String wsKey)
	{
		boolean success = false;
		ContentValues itemValues = new ContentValues ();
		Logger.debug (databaseName,
			"Updating [", NetworkColumn.WEBSVC_KEY.columnName, "] for MAC:[",
			mac.toString (), "] to [", wsKey, "]");

		itemValues.put (NetworkColumn.WEBSVC_KEY.columnName, wsKey);
		String whereClause = NetworkColumn.BSSID + " = ?";
		String[] whereArgs = new String[] {mac.toString ()};
		synchronized (DatabaseHolder.getLock ())
		{
			final SQLiteDatabase db = getDatabase ();
			int nRows = db.update ("ap", itemValues, whereClause, whereArgs);
			success = nRows > 0;
		}
		return success;
	}

	/*
	 * Updates an existing entry based on its web service key, but only for some fields.
	 */
	public boolean updateEntry (AccessPointInfo ap)
	{
		// Only columns that differ from the stored row are put into newValues, so an unchanged AP
		// causes no write at all.
		boolean dataUpdated = false;
		ContentValues newValues = new ContentValues ();
		final String[] selectCols = new String[] {
			NetworkColumn.LATITUDE.columnName,
			NetworkColumn.LONGITUDE.columnName,
			NetworkColumn.BSSID.columnName,
			NetworkColumn.PASSPHRASE.columnName,
			NetworkColumn.WEBSVC_KEY.columnName,
			NetworkColumn.SSID.columnName};

		String whereArgs[];
		String apID = ap.getApId ();
		// Without a web service key there is no row to match, and the method returns false.
		if (apID != null)
		{
			whereArgs = new String[] {apID};
			if (getDatabase () != null && getDatabase ().isOpen ())
			{
				StringBuilder sbLog = new StringBuilder ();
				Cursor c = getDatabase ().query (
					"ap",
					selectCols,
					NetworkColumn.WEBSVC_KEY.columnName + "=?",
					whereArgs,
					null,
					null,
					null);

				try
				{
					// Only the first row with this key is compared. The read happens outside the
					// database lock, and only the later update takes it.
					if (c.moveToFirst ())
					{
						String dbItem;
						double oldLatitude = c.getDouble (0);
						double oldLongitude = c.getDouble (1);
						String oldBssid = c.getString (2);
						String oldSsid = c.getString (5);

						boolean doPull = false;

						// Only take the new BSSID if it is set and differs from the stored one
						if (null != ap.getMacAddress () &&
							(null == oldBssid ||
							0 != ap.getMacAddress ().toString ()
								.compareToIgnoreCase (oldBssid)))
						{
							newValues.put (
								NetworkColumn.BSSID.columnName,
								ap.getMacAddress ().toString ());
							sbLog.append ("BSSID:[");
							sbLog.append (ap.getMacAddress ().toString ());
							sbLog.append ("]  ");
						}

						if (c.isNull (3))
						{
							dbItem = null;
						}
						else
						{
							dbItem = c.getString (3);
						}
						String newItem = ap.getPassphrase ();
						// Three-way null check: stored null versus new text, stored text versus
						// new null, or two different strings. Each of these marks the passphrase
						// as changed. When both are null, or both are equal, nothing is written.
						if (dbItem == null && newItem != null)
						{
							doPull = true;
						}
						else if (dbItem != null && newItem == null)
						{
							doPull = true;
						}
						else if (dbItem != null && newItem != null &&
							dbItem.compareTo (newItem) != 0)
						{
							doPull = true;
						}

						if (doPull)
						{
							// A null new passphrase clears the stored one by writing SQL NULL,
							// unlike a null MAC address, which is simply ignored.
							if (newItem == null)
							{
								newValues.putNull (NetworkColumn.PASSPHRASE
									.columnName);
							}
							else
							{
								newValues.put (
									NetworkColumn.PASSPHRASE.columnName,
									newItem);
							}
							// The log shows only whether a passphrase is present, never its text.
							sbLog.append ("Passphrase:[")
								.append (newItem == null ? "{null}" : "********")
								.append ("]  ");
						}

						// Update location for the AP if we have a location.
						PreciseLocation myLocation = ap.getLocation ();
						// Coordinates are compared with exact double inequality, so any difference
						// in the value, however small, triggers a write. Latitude and longitude
						// are checked and written separately.
						if (myLocation != null && myLocation.getLatitude () != oldLatitude)
						{
							newValues.put (NetworkColumn.LATITUDE.columnName,
								myLocation.getLatitude ());
							sbLog.append ("Lat:")
								.append (Double.toString (myLocation.getLatitude ()))
								.append ("  ");
						}
						if (myLocation != null && myLocation.getLongitude () != oldLongitude)
						{
							newValues.put (NetworkColumn.LONGITUDE.columnName,
								myLocation.getLongitude ());
							sbLog.append ("Long:")
								.append (Double.toString (myLocation.getLongitude ()))
								.append ("  ");
						}
					}
				}
				finally
				{
					c.close ();
				}

				// The result is true as soon as any field differed, whether or not the update
				// matched exactly one row. The success message is logged only for exactly one.
				if (newValues.size () > 0)
				{
					dataUpdated = true;
					int nUpdated;
					synchronized (DatabaseHolder.getLock ())
					{
						nUpdated = getDatabase ().update (
							"ap",
							newValues,
							NetworkColumn.WEBSVC_KEY + "=?",
							whereArgs);
					}
					if (nUpdated == 1)
						Logger.info ("APUpdate", "Updated Local AP [",
							ap.getDisplayName (), "]: ", sbLog.toString ());
				}
			}
		}
		return dataUpdated;
	}

	/*
	 * Check if the given location is better than any previous provided locations. If it is, store it.
	 *
	 * Returns: true if it was better
	 */
	public boolean updateLocationIfBetter (long localDbId, PreciseLocation wLocation, Integer errMetric)
	{
		// Only ERR_METRIC, at index 3, is read from this query. The other selected columns are
		// overwritten below without being compared.
		final String[] selectCols = new String[] {
			NetworkColumn.ACCURACY.columnName,
			NetworkColumn.LONGITUDE.columnName,
			NetworkColumn.LATITUDE.columnName,
			NetworkColumn.ERR_METRIC.columnName
		};
		boolean isBetter = false;

		ContentValues itemValues = new ContentValues ();
		// Nothing is stored unless the location is present and valid, an error metric is given and
		// the row exists. A null errMetric never updates the row.
		if (wLocation != null &&
			wLocation.isValid ())
		{
			// If we have a new location to store
			if (errMetric != null)
			{
				if (getDatabase () != null && getDatabase ().isOpen ())
				{
					Cursor c = getDatabase ().query (
						"ap",
						selectCols,
						NetworkColumn.LOCAL_DB_KEY.columnName + "=" + localDbId,
						null,
						null,
						null,
						null);
					try
					{
						if (c.moveToFirst ())
						{
							Integer oldMetric = c.isNull (3) ? null : c.getInt (3);
							Logger.info (this.databaseName, "APTable (update): Existing metric: ", oldMetric == null ? null : oldMetric.toString (), "New Metric: ", errMetric == null ? null : errMetric.toString ());
							// A lower error metric is better. For example, stored 50 and new 30 is
							// better, while stored 30 and new 30 is not. A stored NULL metric is
							// always replaced.
							if (oldMetric == null || errMetric < oldMetric)
							{
								isBetter = true;
							}
						}
					}
					finally
					{
						c.close ();
					}
				}
			} // end if we have an error metric.
		} // end if we have a location

		// Longitude, latitude, accuracy and metric are written together in one update, so the
		// stored position always matches the metric it was judged by.
		if (isBetter)
		{
			itemValues.put (NetworkColumn.LONGITUDE.columnName,
				wLocation.getLongitude ());
			itemValues.put (NetworkColumn.LATITUDE.columnName,
				wLocation.getLatitude ());
			itemValues.put (NetworkColumn.ACCURACY.columnName,
				wLocation.getAccuracy ());
			itemValues.put (NetworkColumn.ERR_METRIC.columnName, errMetric);
			int numUpdated;
			synchronized (DatabaseHolder.getLock ())
			{
				numUpdated = getDatabase ().update (
					"ap",
					itemValues,
					NetworkColumn.LOCAL_DB_KEY.columnName + "=" + localDbId,
					null);
			}
			if (numUpdated == 1)
			{
				isBetter = true;
				Logger.info (this.databaseName, "APTable (update): Updated location information and metric");
			}
		}

		// Returns the result of the metric comparison. A location judged better still returns true
		// even if the update matched no row.
		return isBetter;
	}

	// --------------------------------- Query ------------------------------------
	/*
	 * Searches the AP table for the given access points (or all of them if qualifyingAps is null). Matching entries
	 * are filled in with the data from the database, filtered by security mode and guest mode.
	 *
	 * Returns: set of access points that have information in the database.
	 */
	public APTable loadCachedAps (
		SecurityMode securityMode,
		APTable qualifyingAps,
		boolean guestModeEnabled)
	{
		// Every load first writes the whole table to the debug log, which costs a full extra scan
		// of the table on each call.
		dumpDb ();
		APTable cachedRecs = new APTable ();
		// The WHERE clause and its argument array are built separately. Both are null when
		// qualifyingAps is null or empty, so the query then returns every row.
		String whereClause = buildBssidWhereClause (qualifyingAps);
		String[] selectArgs = getBssidArray (qualifyingAps);
		final String[] colNames = new String[] {
			NetworkColumn.LOCAL_DB_KEY.columnName,
			NetworkColumn.SSID.columnName,
			NetworkColumn.PASSPHRASE.columnName,
			NetworkColumn.LATITUDE.columnName,
			NetworkColumn.LONGITUDE.columnName,
			NetworkColumn.SOURCE.columnName,
			NetworkColumn.BSSID.columnName,
			NetworkColumn.LAST_CONN_DATE.columnName,
			NetworkColumn.NAME.columnName,
			NetworkColumn.DESCRIPTION.columnName,
			NetworkColumn.ACCURACY.columnName,
			NetworkColumn.BLOCKED.columnName,
			NetworkColumn.WEBSVC_KEY.columnName,
			NetworkColumn.ERR_METRIC.columnName};

		if (getDatabase () != null && getDatabase ().isOpen ())
		{
			Cursor c = getDatabase ().query (
				"ap",
				colNames,
				whereClause,
				selectArgs,
				null,
				null,
				null);

			try
			{
				if (c.moveToFirst ())
				{
					StringBuilder sbLogInfo = new StringBuilder ();
					do
					{
						int nLocalId = c.getInt (0);
						String sSsid = c.getString (1);
						String passphrase = c.getString (2);
						double latitude = c.getDouble (3);
						double longitude = c.getDouble (4);
						// Column indexes below follow the order of colNames. Adding or reordering
						// names there means shifting every index that is read.
						ScanMode scanMode = ScanMode.fromOrdinal (c.getInt (5));
						String sBssid = c.getString (6);
						String sLastConnDate = c.getString (7);
						String name = c.getString (8);
						String desc = c.getString (9);
						// Precision is always Coarse for cached records, because the table stores
						// no precision column.
						Precision precision = Precision.Coarse;
						int accuracyFt = c.getInt (10);
						boolean blocked = (c.getInt (11) > 0);
						String websvcKey = c.getString (12);
						int errMetric = c.getInt (13);
						MacAddress mac = MacAddress.parse (sBssid);
						// Date.parse throws on null or unreadable text. The catch below then stops
						// the scan, and the records gathered so far are returned.
						long timeConverted = Date.parse (sLastConnDate);
						@SuppressWarnings("deprecation")
						Date lastConnDate = new Date (timeConverted);
						boolean includeAp = true;
						// Guest mode drops every UAccess-sourced row before the security filter is
						// applied.
						if (guestModeEnabled && ScanMode.UAccess == scanMode)
						{
							includeAp = false;
							Logger.info (databaseName, "APTable: Ignoring UAccess AP [",
								sSsid, "] from DB since we are in guest mode.");
						}
						else
						{
							// Secure keeps only rows with a non-empty passphrase, and Open keeps
							// only rows without one. Any other security mode has no case, so all
							// of its rows are kept.
							switch (securityMode)
							{
								case Secure:
									// Only consider items which have a passphrase
									if (null == passphrase || 0 == passphrase.length ())
									{
										includeAp = false;
										Logger.info (databaseName, "APTable: Ignoring UAccess AP [",
											sSsid, "] from DB since it is OPEN and SECURE was requested.");
									}
									break;
								case Open:
									// Remove items which have a passphrase
									if (passphrase != null && 0 < passphrase.length ())
									{
										includeAp = false;
										Logger.info (databaseName, "APTable: Ignoring UAccess AP [",
											sSsid, "] from DB since it is SECURE and OPEN was requested.");
									}
									break;
							}
						}
						if (includeAp)
						{
							AccessPointInfo cachedRec =
								new AccessPointInfoBuilder (mac, sSsid)
									.setLocalId (nLocalId)
									.setPassphrase (passphrase)
									.setLocation (
										latitude,
										longitude,
										precision,
										accuracyFt)
									.setAccessMode (scanMode)
									.setLastConnDate (lastConnDate)
									.setBlocked (blocked)
									.setErrorMetric (errMetric)
									.setVenueName (name)
									.setVenueDescription (desc)
									.build ();
							// Keyed by MAC, so two rows with the same BSSID leave only the later
							// one in the result.
							cachedRecs.put (mac, cachedRec);
							if (sbLogInfo.length () > 0)
								sbLogInfo.append ("/");
							sbLogInfo.append (cachedRec.getDisplayName ());
						}
					}
					while (c.moveToNext ());
					Logger.debug (this.databaseName, "Cached APs: ", sbLogInfo.toString ());
				}
			}
			catch (Exception ee)
			{
				Logger.error (this.databaseName, "APTable: Caught Exception in RetrieveCachedAPs(): ", ee);
			}
			finally
			{
				c.close ();
			}
		} // end if getDatabase() is open

		return cachedRecs;
	}

	/**
	 * Selects UAccess-sourced rows that have no web service key yet. Each row gives an
	 * AccessPointInfo with only SSID, MAC, passphrase and access mode filled in.
	 */
	public APTable loadApsMissingRemoteId ()
	{
		APTable result = new APTable ();
		// The source is matched by enum ordinal, the same encoding that insertAccessPoint writes.
		String whereClause = "(" + NetworkColumn.WEBSVC_KEY.columnName + " IS NULL) and (" + NetworkColumn.SOURCE.columnName + "=" + ScanMode.UAccess.ordinal () + ")";
		final String[] colNames = new String[] {
			NetworkColumn.SSID.columnName,
			NetworkColumn.BSSID.columnName,
			NetworkColumn.PASSPHRASE.columnName,
			NetworkColumn.SOURCE.columnName,
		};

		if (getDatabase () != null && getDatabase ().isOpen ())
		{
			Cursor c = getDatabase ().query (
				"ap",
				colNames,
				whereClause,
				null,
				null,
				null,
				null);

			try
			{
				if (c.moveToFirst ())
				{
					do
					{
						String sSsid = c.getString (0);
						String sBssid = c.getString (1);
						String passphrase = c.getString (2);
						ScanMode scanMode = ScanMode.fromOrdinal (c.getInt (3));
						Logger.debug (this.databaseName, "APTable: SSID:[", sSsid,
							"]  Passphrase:[", passphrase == null ? null : "********",
							"]  Source:", scanMode.toString ());
						MacAddress mac = MacAddress.parse (sBssid);
						AccessPointInfo cachedRec =
							new AccessPointInfoBuilder (mac, sSsid)
								.setPassphrase (passphrase)
								.setAccessMode (scanMode)
								.build ();
						// Keyed by MAC, so a repeated BSSID keeps only its last row.
						result.put (mac, cachedRec);
					}
					while (c.moveToNext ());
				}
				else
				{
					Logger.debug (this.databaseName, "APTable: No records");
				}
			}
			catch (Exception ee)
			{
				// An exception ends the scan, and the records read up to that point are still
				// returned.
				Logger.warn (this.databaseName, "APTable: Caught Exception in retrieveAPsWithMissingRemoteID(): ", ee);
			}
			finally
			{
				c.close ();
			}
		}

		return result;
	}

	public Hashtable loadUAccessApsWithIds ()
	{
		Hashtable result = new Hashtable ();
		// The IS NOT NULL condition guarantees a non-null key for the Hashtable below, which
		// rejects null keys.
		String whereClause = "(" + NetworkColumn.WEBSVC_KEY.columnName + " IS NOT NULL) and (" + NetworkColumn.SOURCE.columnName + "=" + ScanMode.UAccess.ordinal () + ")";
		final String[] colNames = new String[] {
			NetworkColumn.WEBSVC_KEY.columnName,
			NetworkColumn.LOCAL_DB_KEY.columnName,
			NetworkColumn.SSID.columnName,
			NetworkColumn.BSSID.columnName,
		};

		if (getDatabase () != null && getDatabase ().isOpen ())
		{
			Cursor c = getDatabase ().query (
				"ap",
				colNames,
				whereClause,
				null,
				null,
				null,
				null);

			try
			{
				if (c.moveToFirst ())
				{
					do
					{
						String apId = c.getString (0);
						int localId = c.getInt (1);
						String sSsid = c.getString (2);
						String sBssid = c.getString (3);
						Logger.debug (this.databaseName, "APTable: SSID:[", sSsid,
							"]  AP ID:[", apId,
							"]  Local ID:[", Integer.toString (localId),
							"]  BSSID:[", sBssid.toString (), "]");
						MacAddress mac = MacAddress.parse (sBssid);
						AccessPointInfo cachedRec =
							new AccessPointInfoBuilder (mac, sSsid)
								.setApId (apId)
								.setLocalId (localId)
								.build ();
						// Keyed by web service key, so rows that share a key keep only the last
						// one read.
						result.put (apId, cachedRec);
					}
					while (c.moveToNext ());
				}
				else
				{
					Logger.debug (this.databaseName, "APTable: No records");
				}
			}
			catch (Exception ee)
			{
				Logger.warn (this.databaseName, "APTable: Caught Exception in retrieveAllUAccessAPsWithApIDs(): ", ee);
			}
			finally
			{
				c.close ();
			}
		}

		return result;
	}

	/**
	 * Returns the local row key of the first row whose BSSID matches, or -1 when no row matches or
	 * the database is not open.
	 */
	public int getLocalIdForBssid (String bssid)
	{
		int result = -1;
		if (getDatabase () != null && getDatabase ().isOpen ())
		{
			final String[] colNames = new String[] {NetworkColumn.LOCAL_DB_KEY.columnName};
			String whereArgs[] = new String[] {bssid.toString ()};
			Cursor c = getDatabase ().query (
				"ap",
				colNames,
				NetworkColumn.BSSID.columnName + " like ?",
				whereArgs,
				null,
				null,
				null);
			try
			{
				if (c.moveToFirst ())
				{
					result = c.getInt (0);
				}
			}
			finally
			{
				c.close ();
			}
		}
		return result;
	}

	public APTable loadCachedApsDefault (
		SecurityMode securityMode,
		boolean guestModeEnabled)
	{
		// A null filter tells loadCachedAps to skip the BSSID clause, so every row is loaded and
		// then filtered by mode.
		APTable qualifyingAps = null;
		return loadCachedAps (securityMode, qualifyingAps, guestModeEnabled);
	}

	/**
	 * Builds one placeholder for each AP, for example "<bssid column> IN (?,?,?)" for three
	 * entries. The count must equal the length of getBssidArray's result, or the query's bind
	 * arguments will not line up.
	 */
	private String buildBssidWhereClause (APTable qualifyingAps)
	{
		String result = null;

		// Build the WHERE clause from the list of BSSID's in qualifyingAps.
		if (qualifyingAps != null && qualifyingAps.size () != 0)
		{
			StringBuilder strBuff = new StringBuilder ();
			strBuff.append (NetworkColumn.BSSID.columnName);
			strBuff.append (" IN (");

			for (int kk = 0; kk < qualifyingAps.size (); kk++)
			{
				if (kk > 0)
				{
					strBuff.append (",");
				}
				strBuff.append ("?");
			}
			strBuff.append (")");
			result = strBuff.toString ();
		}
		return result;
	}

	/**
	 * Returns the MAC strings to bind to the IN placeholders, or null when the table is null or
	 * has no keys.
	 */
	private String[] getBssidArray (APTable aps)
	{
		String[] qualifyingBssidArray = null;
		if (aps != null)
		{
			// The table's monitor is held across both passes, the count and the fill, so the array
			// size matches the number of keys written into it.
			synchronized (aps)
			{
				int numBssids = 0;
				Enumeration keys = aps.keys ();
				while (keys.hasMoreElements ())
				{
					keys.nextElement ();
					numBssids++;
				}

				if (numBssids != 0)
				{
					qualifyingBssidArray = new String[numBssids];
					int nIndex = 0;
					keys = aps.keys ();
					while (keys.hasMoreElements ())
					{
						// Keys are taken to be MacAddress objects. Their string form is what gets
						// compared with the stored BSSID text.
						MacAddress nextKey = (MacAddress) keys.nextElement ();
						qualifyingBssidArray[nIndex] = nextKey.toString ();
						nIndex++;
					}
				}
			}
		}
		return qualifyingBssidArray;
	}

	// *************************************************************************
	//
	// Reads all rows of the AP table and writes them to the debug log.
	//
	// *************************************************************************
	public void dumpDb ()
	{
		// A null WHERE clause selects every row. Column indexes below follow the order of
		// colNames, the same order loadCachedAps uses.
		String whereClause = null;
		final String[] colNames = new String[] {
			NetworkColumn.LOCAL_DB_KEY.columnName,
			NetworkColumn.SSID.columnName,
			NetworkColumn.PASSPHRASE.columnName,
			NetworkColumn.LATITUDE.columnName,
			NetworkColumn.LONGITUDE.columnName,
			NetworkColumn.SOURCE.columnName,
			NetworkColumn.BSSID.columnName,
			NetworkColumn.LAST_CONN_DATE.columnName,
			NetworkColumn.NAME.columnName,
			NetworkColumn.DESCRIPTION.columnName,
			NetworkColumn.ACCURACY.columnName,
			NetworkColumn.BLOCKED.columnName,
			NetworkColumn.WEBSVC_KEY.columnName,
			NetworkColumn.ERR_METRIC.columnName};

		if (getDatabase () != null && getDatabase ().isOpen ())
		{
			Cursor c = getDatabase ().query (
				"ap",
				colNames,
				whereClause,
				null,
				null,
				null,
				null);

			try
			{
				if (c.moveToFirst ())
				{
					Logger.debug (this.databaseName, "*** DB Dump ***");
					do
					{
						StringBuilder strBuff = new StringBuilder ();
						int nLocalId = c.getInt (0);
						String sSsid = c.getString (1);
						String passphrase = c.getString (2);
						double latitude = c.getDouble (3);
						double longitude = c.getDouble (4);
						ScanMode scanMode = ScanMode.fromOrdinal (c.getInt (5));
						String sBssid = c.getString (6);
						String sLastConnDate = c.getString (7);
						String name = c.getString (8);
						String desc = c.getString (9);
						int accuracyFt = c.getInt (10);
						boolean blocked = (c.getInt (11) > 0);
						String websvcKey = c.getString (12);
						int errMetric = c.getInt (13);
						long timeConverted = Date.parse (sLastConnDate);
						@SuppressWarnings("deprecation")
						Date lastConnDate = new Date (timeConverted);
						strBuff
							.append ("AP ")
							.append (Integer.toString (nLocalId))
							.append ("- ");
						strBuff.append ("WebKey:[").append (websvcKey).append ("] ");
						strBuff.append ("SSID:[").append (null == sSsid ? "{null}" : sSsid).append ("] ");
						strBuff.append ("BSSID:[").append (sBssid).append ("] ");
						// The passphrase is masked in the dump. Only its presence is shown.
						strBuff.append ("Passphrase:[").append (null == passphrase ? "{null}" : "********").append ("] ");
						strBuff.append ("Source:[").append (scanMode.toString ()).append ("] ");
						strBuff.append ("Location:[").append (new GeoLocation (latitude, longitude).toString ()).append ("] ");
						strBuff.append ("Accuracy:[").append (Integer.toString (accuracyFt)).append ("] ");
						strBuff.append ("Blocked:[").append (blocked ? "Yes" : "No").append ("] ");
						strBuff.append ("ErrMetric:[").append (Integer.toString (errMetric)).append ("] ");
						strBuff.append ("Name:[").append (null == name ? "{null}" : name).append ("] ");
						strBuff.append ("Descr:[").append (null == desc ? "{null}" : desc).append ("]");
						Logger.debug (this.databaseName, strBuff.toString ());
					}
					while (c.moveToNext ());
					Logger.debug (this.databaseName, "*** End of Dump ***");
				}
			}
			catch (Exception ee)
			{
				// An exception, such as one from Date.parse on a bad date string, ends the dump at
				// that row. The cursor is still closed in the finally block.
				Logger.error (this.databaseName, "Exception in dumpDb(): ", ee);
			}
			finally
			{
				c.close ();
			}
		}
	} // end dumpDb()
} // end class AccessPointTable
