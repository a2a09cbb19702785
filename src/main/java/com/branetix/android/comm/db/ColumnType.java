/*
 * Lists the column types, each holding the SQL type name that getTypeName returns.
 */
package com.branetix.android.comm.db;

public enum ColumnType {
	INTEGER("INTEGER"), 
	BIGINT("BIGINT"), 
	TEXT("TEXT"), 
	FLOAT("FLOAT"), 
	DOUBLE("DOUBLE"), 
	BLOB("BLOB");

	private String typeName;

	ColumnType(String name) {
		typeName = name;
	}

	public String getTypeName() {
		return typeName;
	}
}
