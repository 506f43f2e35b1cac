/*
 * SQLite helper for the "air_con" database at version 15; the first open runs onCreate, which
 * builds the four app tables from their createSql strings.
 */
package com.pelromex.startouch.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	public DatabaseHelper(Context context) {
		super(context, "air_con", null, 15);	
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
    	db.execSQL(AirConDeviceTable.createSql);
    	db.execSQL(DeviceMapGroupTable.createSql);
    	db.execSQL(GroupTable.createSql);
    	db.execSQL(NotificationMsgTable.createSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Every version change drops all four tables and recreates them, discarding stored rows;
    	// these names must match those in each createSql.
    	db.execSQL("DROP TABLE IF EXISTS " + "tb_air_con_device");
    	db.execSQL("DROP TABLE IF EXISTS " + "tb_device_map_group");
    	db.execSQL("DROP TABLE IF EXISTS " + "tb_group");
    	db.execSQL("DROP TABLE IF EXISTS " + "tb_notification_msg");
    	
    	onCreate(db);
	}

}
