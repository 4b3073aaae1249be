/*
 * Wraps an SQLiteOpenHelper and keeps the database handle from the most recent openWritable or
 * openReadable call, which subclasses read through getDatabase. One static lock object is shared
 * by every holder.
 */
package com.garmevik.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds a database.  Also has a static lock object.
 */
public abstract class DatabaseHolder {
	private SQLiteDatabase database = null;
	private SQLiteOpenHelper helper;
	private static Object lock = new Object();
	
	public String name = "Database";
	
	protected DatabaseHolder(SQLiteOpenHelper helper)
	{
		this.helper = helper;
	}

	protected final SQLiteDatabase getDatabase()
	{
		// Returns null until openWritable or openReadable has run.
		return database;
	}
	
	/**
	 * Open the database for writing
	 */
	public DatabaseHolder openWritable()
	{
		database = helper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Open the database for reading
	 */
	public DatabaseHolder openReadable()
	{
		database = helper.getReadableDatabase();
		return this;
	}
	
	public void close()
	{
		// Does nothing if no open method has run. After closing, the field still holds the closed
		// handle.
		if(database != null) database.close();
	}
	
	public static Object getLock()
	{
		return lock;
	}
	
	protected DatabaseHolder(SQLiteOpenHelper helper, String name)
	{
		this(helper);
		this.name = name;
	}
}
