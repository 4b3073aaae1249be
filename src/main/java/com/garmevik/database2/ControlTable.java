/*
 * Keeps service-wide settings and counters in a table meant to hold one row: the next key check
 * time, the enhanced and new AP counts, a first-run flag and Wi-Fi enable statistics. Static
 * methods generate the schema and migration SQL. Both the create path and the version 1 upgrade
 * insert a default row, because every setter updates with no where clause and reports failure when
 * zero rows change. Getters read the first row, return a fallback when the database is closed or
 * the table is empty, and close their cursor in finally. Writes run under the DatabaseHolder lock.
 */
package com.garmevik.database2;

import android.content.ContentValues;
import android.database.Cursor;

import com.garmevik.datatypes.RunningAverage;
import com.garmevik.database.DatabaseHolder;
import com.garmevik.database.TableDao;
import com.garmevik.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

public class ControlTable extends TableDao
{
	private static final String TABLE_NAME = "Control";
	
	public static boolean isSupported() {
		return true;
	}

	public static String createControlTableSql() {
		return buildCreateTable(TABLE_NAME, 2);
	}

	public static String buildCreateTable(String tableName, Integer maxVersion)
	{
		StringBuilder sqlString = new StringBuilder();

		// Below version 2 the table does not exist, so an empty string results and DatabaseHelper
		// skips it.
		if(maxVersion < 2) {
			return sqlString.toString();
		}
			
		sqlString.append("CREATE TABLE ");
		sqlString.append(tableName);
		sqlString.append(" (");

		boolean firstColumn = true;
		for(ControlColumn column : ControlColumn.values())
		{
			// All Control columns have minVersion 2, so any maxVersion of 2 or more yields all
			// six.
			if( (maxVersion == null) || (maxVersion != null && column.minVersion <= maxVersion) )
			{
				if(firstColumn) {
					firstColumn = false;
				}
				else {
					sqlString.append(", ");
				}
				sqlString.append(column.columnName);
	
				if( (column.columnDefinition != null) && (column.columnDefinition.length() > 0) ) {
					sqlString.append(" ");
					sqlString.append(column.columnDefinition);
				}
			}
		}

		sqlString.append(");");
		return sqlString.toString();
	}

	/**
	 * INSERT ... DEFAULT VALUES creates the single row with each column at its declared default,
	 * so FirstServiceStart starts at 1.
	 */
	public static String insertDefaultSql() {
		StringBuilder insertSql = new StringBuilder();
		insertSql.append("INSERT INTO ");
		insertSql.append(TABLE_NAME);
		insertSql.append(" DEFAULT VALUES;");

		return insertSql.toString();
	}

	/**
	 * Generate the SQL statements to upgrade this table from the given database version.
	 */
	public static Vector<String> upgradeStatements(int currentVersion)
	{
		Vector<String> sql;
		switch(currentVersion)
		{
			case 1: {
				sql = buildV1Upgrade();
				break;}

			default: {
				sql = new Vector<String>();
				break;}
		}

		return sql;
	}

	/**
	 * Order matters: the row can be inserted only after the table is created, and the first-run
	 * reset must follow the insert or it would update nothing.
	 */
	private static Vector<String> buildV1Upgrade() {
		Vector<String> sql = new Vector<String>();
		sql.add( TableDao.dropTable(TABLE_NAME) );
		sql.add( createControlTableSql() );
		sql.add( insertDefaultSql() );
		sql.add( resetFirstRunSql() );
		return sql;
	}

	private static String resetFirstRunSql() {
		StringBuilder sqlBuilder = new StringBuilder();
		// Sets FirstServiceStart to 0 so that isFirstRun reports false for an install upgraded
		// from version 1. A fresh create keeps the default 1.
		sqlBuilder.append("UPDATE ").append(TABLE_NAME).append(" SET ").append(ControlColumn.FIRST_SVC_RUN.columnName).append(" = 0;");
		return sqlBuilder.toString();
	}

	/**
	 * When downgrading to version 1, drop the Control Table
	 */
	public static Vector<String> downgradeStatements(int newVersion)
	{
		Vector<String> sql;
		switch(newVersion)
		{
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

	public ControlTable(DatabaseHolder holder)
	{
		super(holder, TABLE_NAME);
	}

	/**
	 * Read the stored key check date.
	 * @return Key check date, or null if none is stored
	 */
	public Calendar getKeyCheckDate()
	{
		Calendar nextDate = null;

		// With no open database the method returns null without querying.
		if( (getDatabase() != null) && (getDatabase().isOpen()) )
		{
			String[] retrieve = new String[] {
				ControlColumn.KEYCHECK_DATE.columnName
			};

			Cursor cursor = getDatabase().query(TABLE_NAME, retrieve, null, null, null, null, null);

			try
			{
				// Only the first row is read. A date that was never set is stored as the default
				// 0, which gives a Calendar at millisecond 0 of the epoch rather than null.
				if(cursor.moveToFirst())
				{
					long nextCheck = cursor.getLong(0);
					nextDate = Calendar.getInstance();
					nextDate.setTimeInMillis( nextCheck );
	
					// DateFormat.format(Object) accepts a Number and treats it as milliseconds, so
					// the long is formatted directly.
					String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(nextCheck);
					Logger.debug(this.databaseName, "Read Key Check Timestamp of: ", dateString);
				}
			}
			finally
			{
				cursor.close();
			}
		}

		return nextDate;
	}

	/**
	 * Update the stored key check date.
	 * @param nextCheck Calendar set to when we want to perform the next Key Check operation 
	 * @return boolean indicating success or failure
	 */
	public boolean setKeyCheckDate(Calendar nextCheck)
	{
		long checkTimestamp = nextCheck.getTimeInMillis();

		ContentValues values = new ContentValues();
		values.put( ControlColumn.KEYCHECK_DATE.columnName, Long.valueOf(checkTimestamp) );	//Set the key check date

		boolean success = false;
		synchronized (DatabaseHolder.getLock()) {
			// A null where clause updates every row. With the single default row that is one row;
			// an empty table gives 0 and a false result.
			int updateCount = getDatabase().update(TABLE_NAME, values, null, null);
			if(updateCount > 0) {
				success = true;
			}
		}

		if(success)
		{
			String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(checkTimestamp);
			Logger.debug(this.databaseName, "Updated Key Check Timestamp to: ", dateString);
		}

		return success;
	}

	public RunningAverage getWifiEnableStats()
	{
		RunningAverage enableStats = null;
		
		if( (getDatabase() != null) && (getDatabase().isOpen()) )
		{
			String[] retrieve = new String[] {
				ControlColumn.WIFI_ENABLES.columnName,
				ControlColumn.WIFI_ENABLE_TIME.columnName
			};

			Cursor cursor = getDatabase().query(TABLE_NAME, retrieve, null, null, null, null, null);
	
			try
			{
				if(cursor.moveToFirst())
				{
					long numEnables = cursor.getLong(0);
					long totalTime = cursor.getLong(1);

					// The two stored columns hold the count and total given to RunningAverage;
					// addWifiEnable writes them back from getCount and getTotal.
					enableStats = new RunningAverage(numEnables, totalTime);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		
		// A closed database or missing row yields an empty RunningAverage instead of null, so
		// callers always receive an object.
		if(enableStats == null) {
			enableStats = new RunningAverage();
		}

		return enableStats;
	}

	public boolean addWifiEnable(long milliseconds)
	{
		boolean success = false;
		RunningAverage enableStats = getWifiEnableStats();
		// Sampling stops once the stored count reaches 100. From then on nothing is written and
		// false is returned, so the stored count and total no longer change.
		if( enableStats.getCount() < 100 ) {
			enableStats.addSample(milliseconds);

			ContentValues values = new ContentValues();
			values.put( ControlColumn.WIFI_ENABLES.columnName, Long.valueOf( enableStats.getCount() ) );
			values.put( ControlColumn.WIFI_ENABLE_TIME.columnName, Long.valueOf( enableStats.getTotal() ) );

			synchronized (DatabaseHolder.getLock()) {
				int updateCount = getDatabase().update(TABLE_NAME, values, null, null);
				if(updateCount > 0) {
					success = true;
				}
			}

			// This log line is written even when the update changed no rows.
			Logger.info( this.databaseName, "Average WiFi Enable Time: ", Long.toString( enableStats.getAverage() ),
					" ms. after ", Long.toString( enableStats.getCount() ), " attempts." );
		}

		return success;
	}

	/**
	 * Read the stored Enhanced AP count.
	 * @return Enhanced AP count, or 0 if none is stored
	 */
	public int getEnhancedApCount()
	{
		// Returns 0 both when the stored count is 0 and when the database is closed or the row is
		// missing.
		int enhancedApCount = 0;

		if( (getDatabase() != null) && (getDatabase().isOpen()) )
		{
			String[] retrieve = new String[] {
				ControlColumn.ENHANCED_APS.columnName,
			};

			Cursor cursor = getDatabase().query(TABLE_NAME, retrieve, null, null, null, null, null);

			try
			{
				if(cursor.moveToFirst())
				{
					enhancedApCount = cursor.getInt(0);
					Logger.debug(this.databaseName, "Read Enhanced AP Count: ", Integer.toString(enhancedApCount));
				}
			}
			finally
			{
				cursor.close();
			}
		}

		return enhancedApCount;
	}

	/**
	 * Update the stored Enhanced AP count.
	 * @param apCount New Enhanced AP count
	 * @return boolean indicating success or failure
	 */
	public boolean setEnhancedApCount(int apCount)
	{
		ContentValues values = new ContentValues();
		values.put(ControlColumn.ENHANCED_APS.columnName, Integer.valueOf(apCount));

		boolean success = false;
		synchronized (DatabaseHolder.getLock()) {
			// Like setKeyCheckDate, this updates every row and succeeds only if at least one
			// changed.
			int updateCount = getDatabase().update(TABLE_NAME, values, null, null);
			if(updateCount > 0) {
				success = true;
			}
		}

		if(success) {
			Logger.debug(this.databaseName, "Updated Enhanced AP Count to: ", Integer.toString(apCount));
		}

		return success;
	}

	/**
	 * Fetch the number of New APs.
	 * @return Number of new APs, or 0 if none is stored
	 */
	public int getNewApCount()
	{
		// The default 0 is also returned when the database is closed or the row is missing.
		int newApCount = 0;

		if( (getDatabase() != null) && (getDatabase().isOpen()) )
		{
			String[] retrieve = new String[] {
				ControlColumn.NEW_APS.columnName,
			};

			Cursor cursor = getDatabase().query(TABLE_NAME, retrieve, null, null, null, null, null);

			try
			{
				if(cursor.moveToFirst())
				{
					newApCount = cursor.getInt(0);
					Logger.debug(this.databaseName, "Read New AP Count: ", Integer.toString(newApCount));
				}
			}
			finally
			{
				cursor.close();
			}
		}

		return newApCount;
	}

	/**
	 * Update the number of New APs.
	 * @param newApCount New number of new APs
	 * @return boolean indicating success or failure
	 */
	public boolean setNewApCount(int newApCount)
	{
		ContentValues values = new ContentValues();
		values.put(ControlColumn.NEW_APS.columnName, Integer.valueOf(newApCount));

		boolean success = false;
		synchronized (DatabaseHolder.getLock()) {
			int updateCount = getDatabase().update(TABLE_NAME, values, null, null);
			if(updateCount > 0) {
				success = true;
			}
		}

		if(success) {
			Logger.debug(this.databaseName, "Updated New AP Count to: ", Integer.toString(newApCount));
		}

		return success;
	}

	/**
	 * Check if this is the first run of the uAccess Service.
	 * @return Boolean indicating whether this is the first time the service has been run
	 */
	public boolean isFirstRun()
	{
		boolean isTrue = false;

		if( (getDatabase() != null) && (getDatabase().isOpen()) )
		{
			String[] columns = new String[] {
				ControlColumn.FIRST_SVC_RUN.columnName,
			};

			Cursor cursor = getDatabase().query(TABLE_NAME, columns, null, null, null, null, null);

			try
			{
				if(cursor.moveToFirst())
				{
					// Only the exact value 1 counts as a first run; any other stored number reads
					// as false, as does a closed database.
					isTrue = (cursor.getInt(0) == 1);
					Logger.debug(this.databaseName, "First Run: ", ((isTrue == true) ? "Yes" : "No") );
				}
			}
			finally
			{
				cursor.close();
			}
		}

		return isTrue;
	}

	/**
	 * Reset the first run flag
	 * @return Boolean indicating success or failure
	 */
	public boolean clearFirstRun()
	{
		ContentValues values = new ContentValues();
		// Writing 0 makes later isFirstRun calls return false.
		values.put(ControlColumn.FIRST_SVC_RUN.columnName, Integer.valueOf(0));

		boolean success = false;
		synchronized (DatabaseHolder.getLock()) {
			int updateCount = getDatabase().update(TABLE_NAME, values, null, null);
			if(updateCount > 0) {
				success = true;
			}
		}

		if(success) {
			Logger.debug(this.databaseName, "Reset First Run flag");
		}

		return success;
	}
}
