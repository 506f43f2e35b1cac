/*
 * Creates tb_group, where _id is the integer primary key and name_ is required.
 */
package com.pelromex.startouch.app.database;

import android.provider.BaseColumns;

public class GroupTable implements BaseColumns {
	public static final String createSql = "CREATE TABLE " + 
			"tb_group" + "(" +
			"name_ VARCHAR(50) NOT NULL" +
			"," +
			"_id INTEGER PRIMARY KEY" +
			")";
}
