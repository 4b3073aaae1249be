/*
 * Defines the two columns of a name and value table; NAME is declared NOT NULL while VALUE may
 * hold null, and both carry version 1.
 */
package com.garmevik.database2;

/**
 * Holds the first schema version, the column name and its SQL type fragment.
 */
enum StatusColumn{
	NAME(1,"name","TEXT NOT NULL"),
	VALUE(1,"value","TEXT");
	
	final String columnName;
	final String definition;
	final int minVersion;
	
	StatusColumn(int minVersion, String columnName, String definition)
	{
		this.columnName = columnName;
		this.definition = definition;
		this.minVersion = minVersion;
	}
}
