package com.garmevik.database2;

/**
 * Columns of the status table: the first schema version with the column, its name and its SQL
 * type fragment.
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
