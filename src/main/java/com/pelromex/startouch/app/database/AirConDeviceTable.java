/*
 * Holds the CREATE TABLE statement for tb_air_con_device, one row per device keyed by its mac
 * string, with order_ defaulting to 0.
 */
package com.pelromex.startouch.app.database;

public class AirConDeviceTable {
	public static final String createSql = "CREATE TABLE " + 
			"tb_air_con_device" + "(" +
			"mac VARCHAR(20) PRIMARY KEY" +
			"," +
			"type VARCHAR(20) NOT NULL" +
			"," +
			"private_ip VARCHAR(50)" +
			"," +
			"name VARCHAR(50) NOT NULL" +
			"," +
			"sn VARCHAR(20)" +
			"," +
			"model VARCHAR(30)" +
			"," +
			"order_ INTEGER DEFAULT 0" +
			"," +
			"manufacturer VARCHAR(50)" +
			")";
}
