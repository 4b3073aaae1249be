/*
 * Keeps service status as name/value text pairs, one row per name. Static methods supply schema
 * SQL: creation at version 2, no upgrade statements, and a rebuild on downgrade that keeps only
 * the columns the target version has. The setters funnel through updateValue, which updates the
 * row for a name or inserts it if none exists, storing booleans as "1" or "0". readStatus returns
 * the pairs for chosen names, or for all rows.
 */
package com.garmevik.database2;

import android.content.ContentValues;
import android.database.Cursor;

import com.garmevik.database.DatabaseHolder;
import com.garmevik.database.TableDao;
import com.garmevik.util.Logger;

import java.util.Hashtable;
import java.util.Vector;

public class StatusTable extends TableDao
{
	private static final String TABLE_NAME = "status";

	public static String createTableSql() {
		return buildCreateTable(TABLE_NAME, 2);
	}

	/**
	 * A null maxVersion keeps every column. Otherwise only columns whose minVersion is at most
	 * maxVersion are kept, in declaration order.
	 */
	public static String buildCreateTable(String tableName, Integer maxVersion)
	{
		StringBuilder create = new StringBuilder();
		create.append("CREATE TABLE ");
		create.append(tableName);
		create.append(" (");

		boolean first = true;
		for(StatusColumn column : StatusColumn.values())
		{
			if( (maxVersion == null) || (maxVersion != null && column.minVersion <= maxVersion) )
			{
				if(first) {
					first = false;
				}
				else {
					create.append(", ");
				}
				
				create.append(column.columnName);
	
				if(column.definition != null && column.definition.length() > 0) {
					create.append(" ");
					create.append(column.definition);
				}
			}
		}
		create.append(");");
		return create.toString();
	}

	public static Vector<String> upgradeStatements(int currentVersion)
	{
		// No version step changes this table, so each upgrade contributes nothing.
		return new Vector<String>();
	}

	public static Vector<String> downgradeStatements(int newVersion)
	{
		Vector<String> sql;
		switch(newVersion)
		{
			case 1:
			case 2: {
				// Targets 1 and 2 both rebuild the table with the columns present at that version;
				// any other target gets no statements.
				sql = rebuildStatements(newVersion);
				break;}

			default: {
				sql = new Vector<String>();
				break;}
		}

		return sql;
	}

	public static Vector<String> rebuildStatements(int newVersion)
	{
		String columnList = buildColumnList(newVersion);
		String createTable = buildCreateTable(TABLE_NAME, newVersion);

		return TableDao.getRebuildStatements(TABLE_NAME, columnList, createTable);
	}

	/**
	 * Uses the same version filter as buildCreateTable, so the copied column list matches the
	 * rebuilt table.
	 */
	private static String buildColumnList(int version)
	{
		StringBuilder columns = new StringBuilder();
		
		boolean first = true;
		for(StatusColumn column : StatusColumn.values())
		{
			if( column.minVersion <= version )
			{
				if(first) {
					first = false;
				}
				else {
					// Names are joined with a bare comma, unlike the ", " separator used in CREATE
					// TABLE.
					columns.append(",");
				}

				columns.append(column.columnName);
			}
		}

		return columns.toString();
	}

	public StatusTable(DatabaseHolder holder)
	{
		super(holder, TABLE_NAME);
	}

	/// <summary>
	/// Generic update status method
	/// </summary>
	/// <returns>True if successful, False otherwise</returns>
	private boolean updateValue(String name, String value)
	{
		boolean result = false;

		// Populate the replacement values
		ContentValues values = new ContentValues();
		values.put(StatusColumn.NAME.columnName, name);
		values.put(StatusColumn.VALUE.columnName, value);

		// Try to update the table
		Logger.debug(this.databaseName, "StatusTable: Updating [", name, "] to [", value, "]");
		String[] whereArgs = { name };
		
		//Try to update an existing row
		synchronized (DatabaseHolder.getLock()) {
			// Exactly one updated row counts as success. Otherwise the name has no row yet and a
			// new one is inserted, with -1 from insert meaning failure. The lock keeps this pair
			// from interleaving with other writers that use it.
			if(this.getDatabase().update(TABLE_NAME, values, StatusColumn.NAME.columnName + "=?", whereArgs) == 1) {
				result = true;
			}
			else {
				//Didn't exist in the database, so insert it
				if( this.getDatabase().insert(TABLE_NAME, null, values) != -1 ) {
					result = true;
				}
			}
		}

		return result;
	}

	public boolean setSvcStatus(String status)
	{
		return updateValue("SvcStatus", status);
	}

	public boolean setTosBlocked(boolean isBlocked)
	{
		// Booleans become the strings "1" and "0" because updateValue takes the value as a String.
		return updateValue("TosBlockedStatus", Integer.valueOf((isBlocked == true) ? 1 : 0).toString());
	}

	public boolean setConnected(boolean isConnected)
	{
		return updateValue("ConnectedStatus", Integer.valueOf((isConnected == true) ? 1 : 0).toString());
	}

	public boolean setRunning(boolean isRunning)
	{
		return updateValue("RunStatus", Integer.valueOf((isRunning == true) ? 1 : 0).toString());
	}

	public boolean setSsid(String ssid) {
		return updateValue("SSID", ssid);
	}

	public Hashtable<String, String> readStatus(String[] keys)
	{
		/*
		SELECT name, value
		FROM status
		WHERE name IN (...)
		*/
		
		//Resulting Hashtable
		Hashtable<String, String> result = new Hashtable<String, String>();
		
		//Information to retrieve
		String[] retrieve = new String[] {
			StatusColumn.NAME.columnName,
			StatusColumn.VALUE.columnName
		};
		
		// With null keys, both the where clause and the selection arguments are null, so every row
		// is returned. Otherwise the keys are bound as selection arguments, and the clause must
		// hold one placeholder per key.
		String where = ((keys != null) ?
					createInClause(StatusColumn.NAME.columnName, keys.length)
						: null);

		// A closed database gives an empty result.
		if( (getDatabase() != null) && (getDatabase().isOpen()) )
		{
			Cursor cursor = getDatabase().query(TABLE_NAME, retrieve, where, keys, null, null, null);

			try
			{
				if(cursor.moveToFirst())
				{
					do
					{
						String key = cursor.getString(0);
						String value = cursor.getString(1);

						Logger.debug(this.databaseName, "StatusTable: Retrieved status value [", key, "] as [", value, "]");
						// Hashtable rejects null, so a row with a NULL name or value throws here.
						// The catch logs it, the rows after it are not read, and a partial result
						// is returned.
						result.put(key, value);
					}
					while (cursor.moveToNext());
				}
			}
			catch (Exception ex)
			{
				Logger.error(this.databaseName, "StatusTable: Exception: ", ex);
			}
			finally
			{
				cursor.close();
			}
		}

		return result;
	}

	public Hashtable<String, String> readAllStatus()
	{
		return readStatus(null);
	}
}
