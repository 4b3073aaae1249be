package com.garmevik.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

public abstract class TableDao {
	private DatabaseHolder holder;
	private String tableName;
	
	protected String databaseName;
	
	//=====================================================================================================
	//  Some statements used across multiple Dao's
	//=====================================================================================================
	
	/**
	 * Get the statement to drop the given table
	 * @param tableName
	 * @return statement to drop the table
	 */
	public static String dropTable(String tableName)
	{
		return "DROP TABLE IF EXISTS " + tableName + ";";
	}
	
	/**
	 * Get the statement to create a temporary table with the given name and definition
	 * @param tableName table name
	 * @param tableDefinition table creation sql
	 * @return statement to create temporary table
	 */
	protected static String createTempTable(String tableName, String tableDefinition)
	{
		return "CREATE TEMPORARY TABLE " + tableName + " (" + tableDefinition + ");";
	}
	
	/**
	 * Get the statement to copy all the data from one table to another
	 * @param sourceTableName
	 * @param targetTableName
	 * @param tableDefinition
	 */
	protected static String copyTableData(String sourceTableName, String targetTableName, String tableDefinition)
	{
		return "INSERT INTO " + targetTableName + " (" + tableDefinition + ")  SELECT " + tableDefinition + " FROM " + sourceTableName + ";";
	}
	
	/**
	 * Get a list of all the statements needed to rebuild a table that is being changed.  Typically the
	 * case when the original table has been altered but the new table needs to be created or altered and
	 * the data from the original inserted.  Alter statements, new indexes, etc would be passed in via
	 * the extraStatement parameter.
	 * @param tableName
	 * @param tableDefinition
	 * @param extraStatement
	 */
	public static Vector getRebuildStatements(String tableName, String tableDefinition, String extraStatement)
	{
		// tableDefinition serves as both the CREATE column list and the INSERT/SELECT column list,
		// so it must be plain comma-separated column names that exist in the original and the
		// rebuilt table.
		Vector statements = new Vector();
		String temp_tablename = tableName + "_temp";
		// Dropping any leftover temp table first keeps the CREATE from failing.
		statements.add(TableDao.dropTable(temp_tablename));
		statements.add(TableDao.createTempTable(temp_tablename, tableDefinition));
		// Data is copied out before the original is dropped, so rows survive the rebuild.
		statements.add(TableDao.copyTableData(tableName, temp_tablename, tableDefinition));
		statements.add(TableDao.dropTable(tableName));
		// Runs after the drop, so it is expected to recreate tableName with every column in
		// tableDefinition, or the copy back fails.
		statements.add(extraStatement);
		statements.add(TableDao.copyTableData(temp_tablename, tableName, tableDefinition));
		statements.add(TableDao.dropTable(temp_tablename));
		
		return statements;
	}
	
	/**
	 * Same sequence, but only sourceColumns are copied out of the old table, into the temp columns
	 * of the same names; those names must all be in tableDefinition, and the other columns start
	 * NULL. Example: "a,b" copied into temp columns "a,b,c" leaves c NULL.
	 */
	public static Vector getRebuildStatementsWithColumns(String tableName, String sourceColumns, String tableDefinition, String extraStatement)
	{
		Vector statements = new Vector();
		String temp_tablename = tableName + "_temp";
		statements.add(TableDao.dropTable(temp_tablename));
		statements.add(TableDao.createTempTable(temp_tablename, tableDefinition));
		statements.add(TableDao.copyTableData(tableName, temp_tablename, sourceColumns));
		statements.add(TableDao.dropTable(tableName));
		statements.add(extraStatement);
		statements.add(TableDao.copyTableData(temp_tablename, tableName, tableDefinition));
		statements.add(TableDao.dropTable(temp_tablename));
		
		return statements;
	}
	
	//=====================================================================================================
	//  Constructor and general support methods.
	//=====================================================================================================
	
	protected TableDao(DatabaseHolder holder, String name)
	{
		this.holder = holder;
		this.tableName = name;
		
		// Copied once, so a later change to holder.name is not seen here.
		this.databaseName = holder.name;
	}
	
	protected final SQLiteDatabase getDatabase()
	{
		return holder.getDatabase();
	}
	
	/**
	 * Generate the sql for an IN clause to be used in a prepared statement.  If the parameterCount 
	 * is 3 then the sql would look like "fieldName IN (?,?,?)".
	 * @param fieldName
	 * @param parameterCount
	 */
	protected String createInClause(String fieldName, int parameterCount)
	{
		// Zero parameters return null instead of "IN ()"; callers must handle null.
		if(parameterCount == 0) return null;
		
		StringBuilder sql = new StringBuilder();
		sql.append(fieldName);
		sql.append(" IN (");

		for(int i = 0; i < parameterCount; i++)
		{
			if(i > 0) sql.append(",");
			sql.append("?");
		}
		sql.append(")");
		return sql.toString();
	}
}
