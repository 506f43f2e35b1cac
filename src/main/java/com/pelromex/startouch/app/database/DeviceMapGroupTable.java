/*
 * Creates tb_device_map_group, linking a group name_ to a device mac; with no primary key,
 * duplicate pairs are allowed.
 */
package com.pelromex.startouch.app.database;

import android.provider.BaseColumns;

public class DeviceMapGroupTable implements BaseColumns {
	public static final String createSql = "CREATE TABLE " + 
			"tb_device_map_group" + "(" +
			"name_ VARCHAR(50) NOT NULL" +
			"," +
			"mac VARCHAR(20)" +
			"," +
			"_id INTEGER DEFAULT 0" +
			")";
}
