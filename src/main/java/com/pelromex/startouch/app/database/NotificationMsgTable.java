/*
 * Creates tb_notification_msg, one row per message with an auto-incremented _id, so SQLite never
 * reuses a deleted id. mac, type_ and fixed are required, off_times defaults to 0, severity to
 * 2000, and time_ is kept as text of up to 20 characters.
 */
package com.pelromex.startouch.app.database;

import android.provider.BaseColumns;

public abstract class NotificationMsgTable implements BaseColumns
{
    public static final String createSql = "CREATE TABLE " +
    		"tb_notification_msg" + "(" +
    		"_id INTEGER PRIMARY KEY AUTOINCREMENT" +
    		"," +
    		"mac VARCHAR(50) NOT NULL" +
    		"," +
    		"name VARCHAR(50) "+
    		","+"model VARCHAR(50) " + "," +
    		"snumber VARCHAR(50) " + "," +
    		"type_ TINYINT NOT NULL" +
    		"," +
    		"fixed TINYINT NOT NULL" +
    		"," +
    		"error_code VARCHAR(50)" +
    		"," +
    		"desc_ VARCHAR(100)" +
    		"," +
    		"desc_hebrew VARCHAR(100)" +
    		"," +
    		"off_times INTEGER DEFAULT 0" +
    		"," +
    		"severity INTEGER DEFAULT 2000" +
    		"," +
    		"time_ VARCHAR(20)" +
    		")";

}
