/*
 * Stores access points seen by the collector, keyed by BSSID, with position, accuracy, signal
 * strength, an error metric and an upload status flag. Static methods produce the schema SQL that
 * DatabaseHelper runs on create, upgrade and downgrade, while instance methods read and write rows
 * through the database held by TableDao. saveAp upserts a row and sets status to 1 for unreported
 * APs. getCollectedAps and countActiveAps read the rows with status 1, and clearActiveStatus
 * resets them to 0. Writes run under the DatabaseHolder lock.
 */
package com.garmevik.database2;

import android.content.ContentValues;
import android.database.Cursor;

import com.garmevik.datatypes.APTable;
import com.garmevik.datatypes.MacAddress;
import com.garmevik.datatypes.Precision;
import com.garmevik.datatypes.PreciseLocation;
import com.garmevik.database.DatabaseHolder;
import com.garmevik.database.TableDao;
import com.garmevik.uAccess.APCollectorInfo;
import com.garmevik.uAccess.AccessPointInfoBuilder;
import com.garmevik.util.Logger;

import java.util.Vector;

public class ApCollectorTable extends TableDao
{
	private static final String TABLE_NAME = "apCollector";

	public static String createTableSql() {
		// At version 2 this yields CREATE TABLE apCollector (bssid TEXT PRIMARY KEY, ssid TEXT NOT
		// NULL, latitude, longitude, accuracy, rssi, status, errorMetric);
		return buildCreateTable(TABLE_NAME, 2);
	}

	public static String buildCreateTable(String tableName, Integer maxVersion)
	{
		StringBuilder sqlString = new StringBuilder();

		// The table exists only from version 2, so older targets get an empty string, which
		// DatabaseHelper.executeSql skips instead of running.
		if(maxVersion < 2) {
			return sqlString.toString();
		}
			
		sqlString.append("CREATE TABLE ");
		sqlString.append(tableName);
		sqlString.append(" (");

		boolean firstColumn = true;
		for(ApCollectorColumn column : ApCollectorColumn.values())
		{
			// Every column here has minVersion 2, so for a maxVersion of 2 or more all eight are
			// emitted in declaration order.
			if( (maxVersion == null) || (maxVersion != null && column.minVersion <= maxVersion) )
			{
				if(firstColumn) {
					firstColumn = false;
				}
				else {
					sqlString.append(", ");
				}
				sqlString.append(column.columnName);
	
				// A column with a null definition is written by name alone, which SQLite accepts
				// as a column with no declared type.
				if( (column.columnDefinition != null) && (column.columnDefinition.length() > 0) ) {
					sqlString.append(" ");
					sqlString.append(column.columnDefinition);
				}
			}
		}

		sqlString.append(");");
		return sqlString.toString();
	}

	public static Vector<String> upgradeStatements(int currentVersion)
	{
		Vector<String> sql;
		
		switch(currentVersion)
		{
			// Moving from version 1 to 2 drops the table and creates it from scratch, so no rows
			// are carried over.
			case 1: {
				sql = buildV1Upgrade();
				break;}

			default: {
				sql = new Vector<String>();
				break;}
		}
		
		return sql;
	}

	private static Vector<String> buildV1Upgrade() {
		Vector<String> sql = new Vector<String>();
		sql.add( TableDao.dropTable(TABLE_NAME) );
		sql.add( createTableSql() );
		return sql;
	}

	public static Vector<String> downgradeStatements(int newVersion)
	{
		Vector<String> sql;
		switch(newVersion)
		{
			// Downgrading to version 1 removes the table, matching buildCreateTable producing
			// nothing below version 2.
			case 1: {
				sql = dropTableSql();
				break;}

			default: {
				sql = new Vector<String>();
				break;}
		}
		return sql;
	}

	public static Vector<String> dropTableSql()
	{
		Vector<String> sql = new Vector<String>();
		sql.add( TableDao.dropTable(TABLE_NAME) );
		return sql;
	}

	public ApCollectorTable(DatabaseHolder holder)
	{
		super(holder, TABLE_NAME);
	}

	public APTable getCollectedAps()
	{
		APTable aps = new APTable();

		String[] retrieve = new String[] {
				ApCollectorColumn.BSSID.columnName,
				ApCollectorColumn.SSID.columnName,
				ApCollectorColumn.LATITUDE.columnName,
				ApCollectorColumn.LONGITUDE.columnName,
				ApCollectorColumn.ACCURACY.columnName,
				ApCollectorColumn.RSSI.columnName,
				ApCollectorColumn.STATUS.columnName,
				ApCollectorColumn.ERR_METRIC.columnName,
		};

		String where = ApCollectorColumn.STATUS.columnName + "= 1"; // Value 1 = upload = true;

		Cursor cursor = getDatabase().query(TABLE_NAME, retrieve, where, null, null, null, null);

		try
		{
			if(cursor.moveToFirst())
			{
				do
				{
					// Indexes follow the order of the retrieve array: 0 bssid, 1 ssid, 2 and 3 the
					// coordinates, 4 accuracy, 5 rssi, 7 error metric.
					String bssid = cursor.getString( 0 );
					String ssid = cursor.getString( 1 );
					Double ctlatitude = cursor.getDouble( 2 );
					Double ctlongitude = cursor.getDouble( 3 );
					int ctaccuracy = cursor.getInt( 4 );
					int ctrssi = cursor.getInt(5);
					int ctErrMetric = cursor.getInt(7);

					MacAddress address = MacAddress.parse(bssid);
					// Entries are keyed by the parsed MAC address, with location precision fixed
					// to Fine and the stored accuracy attached.
					aps.put(address, new AccessPointInfoBuilder(address, ssid)
							.setRssi(ctrssi)
							.setLocation(ctlatitude, ctlongitude, Precision.Fine, ctaccuracy)
							.setErrorMetric(ctErrMetric)
							.build());
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception ex)
		{
			// A failure while reading is logged and the APs gathered so far are still returned;
			// the cursor is closed in finally either way.
			Logger.warn( this.databaseName, "CollectorTable: Caught Exception in getCollectedAPsForUpload(): ", ex );
		}
		finally
		{
			cursor.close();
		}

		return aps;
	}

	public boolean saveAp(APCollectorInfo info, PreciseLocation loc, int errMetric)
	{
		// Populate the replacement values
		ContentValues values = new ContentValues();
		// The BSSID is stored upper-cased.
		values.put( ApCollectorColumn.BSSID.columnName, info.getMacAddress().toString().toUpperCase() );
		values.put( ApCollectorColumn.SSID.columnName, info.getName().toString() );
		values.put( ApCollectorColumn.LATITUDE.columnName, Double.valueOf( loc.getLatitude() ) );
		values.put( ApCollectorColumn.LONGITUDE.columnName, Double.valueOf( loc.getLongitude() ) );
		values.put( ApCollectorColumn.ACCURACY.columnName, loc.getAccuracy() );
		values.put( ApCollectorColumn.RSSI.columnName, info.getRssi().toString() );
		values.put( ApCollectorColumn.ERR_METRIC.columnName, Integer.valueOf(errMetric));

		// Mark it active unless it has already been reported
		if( !info.isReported() ) {
			// Status is written only for unreported APs. Updating a reported AP keeps whatever
			// status its row had, and inserting one leaves status NULL, so status = 1 queries do
			// not count that row.
			values.put( ApCollectorColumn.STATUS.columnName, Integer.valueOf(1) );
		}

		//Try to update an existing row
		String[] whereArgs = { info.getMacAddress().toString() };
		
		// Holding the lock keeps the update-then-insert pair from interleaving with other writers
		// that take the same lock.
		synchronized (DatabaseHolder.getLock()) {
			// Success needs exactly one updated row. Zero rows means no match, so the values are
			// inserted instead, and insert reports failure with -1.
			if(getDatabase().update(TABLE_NAME, values, ApCollectorColumn.BSSID.columnName + "=?", whereArgs) == 1) {
				return true;
			}
			else {
				//Didn't exist in the database, so insert it
				if( getDatabase().insert(TABLE_NAME, null, values) != -1 ) {
					return true;
				}
			}
		}

		return false;
	}

	public int countActiveAps()
	{
		// Counts the rows marked for upload; the table and column names are written literally here
		// and must track TABLE_NAME and the enum.
		String query = "SELECT COUNT(*) FROM apCollector WHERE status = 1";
		Cursor cursor = getDatabase().rawQuery(query, null);

		try
		{
			if(cursor.moveToFirst())
			{
				 return cursor.getInt(0);
			}
		}
		finally
		{
			cursor.close();
		}
		
		// Reached only if the cursor has no row.
		return -1;
	}

	public boolean clearActiveStatus()
	{
		// Populate the replacement values
		ContentValues values = new ContentValues();
		values.put(ApCollectorColumn.STATUS.columnName, Integer.valueOf(0));

		//Try to update an existing row
		synchronized (DatabaseHolder.getLock()) {
			// Marks every active row inactive; the result is false when no row had status 1.
			return (getDatabase().update(TABLE_NAME, values, ApCollectorColumn.STATUS.columnName + " = 1", null) > 0);
		}
	}
	
	public Integer getErrorMetric(String currentBssid)
	{
		String[] retrieve = new String[] {
				ApCollectorColumn.ERR_METRIC.columnName,
		};

		// SQLite's LIKE compares ASCII letters without regard to case, so a lower-case BSSID still
		// matches the upper-cased value saveAp stores.
		String whereClause = ApCollectorColumn.BSSID.columnName + " LIKE ?";
		String[] whereArgs = { currentBssid };
		Cursor cursor = getDatabase().query( TABLE_NAME, retrieve, whereClause, whereArgs, null, null, null );
		try
		{
			return (cursor.moveToFirst()) ? Integer.valueOf( cursor.getInt(0) ) : null;	//Return NULL to signify not found.
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Same lookup as getErrorMetric, returning the stored accuracy, or null when no row matches.
	 */
	public Integer getAccuracy(String currentBssid) {

		String[] retrieve = new String[] {
				ApCollectorColumn.ACCURACY.columnName,
		};

		String whereClause = ApCollectorColumn.BSSID.columnName + " LIKE ?";
		String[] whereArgs = { currentBssid };
		Cursor cursor = getDatabase().query( TABLE_NAME, retrieve, whereClause, whereArgs, null, null, null );
		try
		{
			return (cursor.moveToFirst()) ? Integer.valueOf( cursor.getInt(0) ) : null;	//Return NULL to signify not found.
		}
		finally
		{
			cursor.close();
		}
	}
}
