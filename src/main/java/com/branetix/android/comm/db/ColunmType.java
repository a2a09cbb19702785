package com.branetix.android.comm.db;

public enum ColunmType {
	INTEGER("INTEGER"), 
	BIGINT("BIGINT"), 
	TEXT("TEXT"), 
	FLOAT("FLOAT"), 
	DOUBLE("DOUBLE"), 
	BLOB("BLOB");

	private String typeName;

	ColunmType(String name) {
		typeName = name;
	}

	/**
	 * The text is identical to the constant name.
	 */
	public String getTypeName() {
		return typeName;
	}
}
