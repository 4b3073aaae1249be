/*
 * Opens the application database through SQLiteOpenHelper and builds or migrates its four tables
 * from the SQL each table class generates. Creation runs the create statements followed by the
 * default Control row insert. Version changes are applied one step at a time: each table is asked
 * for that step's statements, and they run in a fixed order. Empty statements are skipped, and SQL
 * errors are logged and rethrown.
 */
package com.garmevik.database2;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garmevik.util.Logger;

import java.util.Vector;

class DatabaseHelper extends SQLiteOpenHelper
{
	private String logTag;

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, String dbTag)
	{
		super(context, name, factory, version);
		this.logTag = dbTag;
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		Vector<String> sql = new Vector<String>();
		Logger.info(this.logTag, "Creating uAccess Database");

		sql.add( AccessPointTable.createTableSql() );
		sql.add( StatusTable.createTableSql() );
		sql.add( ApCollectorTable.createTableSql() );
		sql.add( ControlTable.createControlTableSql() );
		// The Control row must come after its table is created; ControlTable's setters only update
		// existing rows and fail without it.
		sql.add( ControlTable.insertDefaultSql() );

		executeStatements(database, sql);
	}

	private void executeSql(SQLiteDatabase database, String sql)
	{
		// Empty strings come from buildCreateTable for versions that lack the table.
		if(sql != null && sql.length() != 0) {
			Logger.debug(this.logTag, "SQL: ", sql);
			database.execSQL(sql);
		}
	}

	private void executeStatements(SQLiteDatabase database, Vector<String> statements)
	{
		if( (statements != null) && (statements.size() != 0) )
		{
			try
			{
				for(String statement : statements) {
					executeSql(database, statement);
				}
			}
			catch(SQLException ex)
			{
				Logger.error(this.logTag, "SQL Exception occurred: ", ex);
				// Rethrowing lets the exception leave the SQLiteOpenHelper callback, so the
				// helper's transaction is not marked successful and the stored version stays
				// unchanged.
				throw ex;
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		// A read-only database gets no migration at all.
		if(! database.isReadOnly() )
		{
			int currentVersion = oldVersion;
			
			try
			{
				if(oldVersion < newVersion)
				{
					Logger.warn( this.logTag, "Upgrading Database from version ", Integer.toString(oldVersion), " to ", Integer.toString(newVersion) );

					// Steps up one version at a time; from 1 to 2 this runs a single
					// upgradeVersion(1).
					while(currentVersion != newVersion) {
						currentVersion = upgradeVersion(database, currentVersion);
					}
				}
				else
				{
					Logger.warn( this.logTag, "Downgrading Database from version ", Integer.toString(oldVersion), " to ", Integer.toString(newVersion) );

					while(currentVersion != newVersion) {
						currentVersion = downgradeVersion(database, currentVersion);
					}
				}
			}
			catch(SQLException ex)
			{
				Logger.debug(this.logTag, "Failed to upgrade database from v" + oldVersion + " to v" + newVersion, ex);
				throw ex;
			}
		}
	}

	/**
	 * Each table maps currentVersion to the statements that move it to currentVersion + 1, or
	 * returns an empty vector. From version 1, ApCollectorTable and ControlTable drop and recreate
	 * their tables and StatusTable adds nothing.
	 */
	private int upgradeVersion(SQLiteDatabase database, int currentVersion)
	{
		int version = currentVersion + 1;
		Logger.warn( this.logTag, "    Upgrading Database to v", Integer.toString(version) );
		Vector<String> sql = new Vector<String>();
		
		sql.addAll( AccessPointTable.upgradeStatements(currentVersion) );
		sql.addAll( StatusTable.upgradeStatements(currentVersion) );
		sql.addAll( ApCollectorTable.upgradeStatements(currentVersion) );
		sql.addAll( ControlTable.upgradeStatements(currentVersion) );

		executeStatements(database, sql);
		return version;
	}

	private int downgradeVersion(SQLiteDatabase database, int currentVersion)
	{
		int newVersion = currentVersion - 1;
		Logger.warn( this.logTag, "    Downgrading Database to v", Integer.toString(newVersion) );
		Vector<String> updates = new Vector<String>();
		
		// Only a step down to version 1 has statements. Any other target is logged, yet the
		// version is still decremented, so the loop in onUpgrade continues until it reaches
		// newVersion.
		switch (newVersion)
		{
			case 1: {
				updates.addAll( AccessPointTable.downgradeStatements(newVersion) );
				updates.addAll( StatusTable.downgradeStatements(newVersion) );
				updates.addAll( ApCollectorTable.downgradeStatements(newVersion) );
				updates.addAll( ControlTable.downgradeStatements(newVersion) );
				break;}

			default:
				Logger.error( this.logTag, "    Don't know how to downgrade database to v", Integer.toString(newVersion) );
				break;
		}
	
		executeStatements(database, updates);
		return newVersion;
	}
}
