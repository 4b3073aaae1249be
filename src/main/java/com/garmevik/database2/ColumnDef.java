package com.garmevik.database2;

/**
 * Holds the position, the column name and its SQL type fragment.
 */
enum ColumnDef{
	NAME(1,"name","TEXT NOT NULL"),
	VALUE(1,"value","TEXT");
	
	final String columnName;
	final String definition;
	final int position;
	
	ColumnDef(int position, String columnName, String definition)
	{
		this.columnName = columnName;
		this.definition = definition;
		this.position = position;
	}
}
