/*
 * Creates the locked_apps database on first open, with an autoincrement _id and a pack_name
 * column. It then seeds the table with two package names from
 * WhatsAppLockApplication.SPECIAL_APPS, so those apps start out locked.
 */
package com.syrivik.WhatsappLock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrivik.WhatsappLock.WhatsAppLockApplication;

public class AppLockDBHelper extends SQLiteOpenHelper {
	
	// table name
	public static final String TABLE_LOCKED_APPS = "locked_apps";
	
	// column name
	public static final String COLUMN_PACK_NAME = "pack_name";

	public AppLockDBHelper(Context context) {
		// Version 1 with no cursor factory; onUpgrade does nothing, so raising this number would
		// keep the old schema and rows.
		super(context, "locked_apps.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("create table ").append(TABLE_LOCKED_APPS).append(" (");
		sb.append("_id").append(" integer primary key autoincrement,");
		sb.append(COLUMN_PACK_NAME).append(" varchar(30))");
		db.execSQL(sb.toString());
		
		try {
			// insert first and second record
			db.beginTransaction();
			
			// lock the default special apps
			ContentValues values = new ContentValues();
			// Only entries 0 and 2 of SPECIAL_APPS are seeded; entry 1 gets no row.
			values.put(COLUMN_PACK_NAME, WhatsAppLockApplication.SPECIAL_APPS[0]);
			
			ContentValues values2 = new ContentValues();
			values2.put(COLUMN_PACK_NAME, WhatsAppLockApplication.SPECIAL_APPS[2]);
			
			db.insert(TABLE_LOCKED_APPS, null, values);	
			db.insert(TABLE_LOCKED_APPS, null, values2);
			
			// Both inserts commit together when the transaction ends here.
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// do nothing
	}

}
