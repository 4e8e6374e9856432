/*
 * Stores and reads the set of locked package names in the locked_apps table through
 * AppLockDBHelper. Every method opens the database, runs its statements and closes it again, so no
 * connection is kept between calls. add and delete run all the given names in one transaction and
 * then send a change notification on a fixed content URI. delete also rewrites the table's
 * sqlite_sequence entry afterward.
 */
package com.syrivik.WhatsappLock.db.dao;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.syrivik.WhatsappLock.db.AppLockDBHelper;

import java.util.ArrayList;
import java.util.List;

public class LockedAppsDao {
	
	private static final int INSERT   = 10;
	private static final int DELETE   = 11;
	/**
	 * Observers registered on this URI are told after every add or delete, whether or not the
	 * write succeeded.
	 */
	private static Uri mChangeUri     = Uri.parse("content://com.aries.APPS.provider");
	private Context mContext;
	private AppLockDBHelper dbHelper;
	
	/**
	 * Maps the insert and delete paths of the same authority to the INSERT and DELETE codes.
	 */
	private static UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI("com.aries.APPS.provider", "insert", INSERT);
		matcher.addURI("com.aries.APPS.provider", "delete", DELETE);
	}
	
	/**
	 * constructor
	 * @param context	context
	 */
	public LockedAppsDao(Context context) {
		dbHelper = new AppLockDBHelper(context);
		mContext = context;
	}
	
	/**
	 * @return the list of locked app's package names
	 */
	public List<String> getPackNames() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<String> datas = new ArrayList<String>();
		if (db.isOpen()) {
			// Returns names in table order; a name stored twice appears twice.
			Cursor cursor = db.rawQuery("select pack_name from locked_apps", null);
			while (cursor.moveToNext()){
				String packName = cursor.getString(0);
				datas.add(packName);
			}
			cursor.close();
			db.close();
		}
		return datas;
	}
	
	/**
	 * @param packName	application's package name 
	 * @return			true if the package name exist, else return false. 
	 */
	public boolean find(String packName) {
		boolean ret = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db.isOpen()){
			// The name is bound as a parameter, so quotes in it are matched literally; the result
			// is true as soon as one row matches.
			Cursor cursor = db.rawQuery("select pack_name from locked_apps where pack_name=?", new String[]{packName});
			if (cursor.moveToNext()){
				ret = true;
			}
			cursor.close();
			db.close();
		}
		return ret;
	}
	
	/**
	 * @param packName	application's package name 
	 */
	public void add(String... packName) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.beginTransaction();
			try {
				for (String pn : packName) {
					// Only _id is declared unique, so REPLACE finds no conflict and each call adds
					// a new row, even for a name already present.
					db.execSQL("replace into locked_apps (pack_name) values (?)", new Object[]{pn});
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even after a failed statement; without setTransactionSuccessful, every
				// statement of this call is rolled back.
				db.endTransaction();
				db.close();
			}
		}
		
		// notify provider
		mContext.getContentResolver().notifyChange(mChangeUri, null);
	}
	
	/**
	 * @param packName	application's package name 
	 */
	public void delete(String... packName) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.beginTransaction();
			try {
				for (String pn : packName) {
					// Removes every row with this name, so duplicates left by add go away
					// together.
					db.execSQL("delete from locked_apps where pack_name=?", new Object[]{pn});
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
		
		// notify provider
		mContext.getContentResolver().notifyChange(mChangeUri, null);
		// update sqlite sequence.
		updateSeq();
	}
	
	/**
	 * update autoincrement id.
	 */
	public void updateSeq() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int count = 0;
		if (db.isOpen()) {
			// count is the number of rows in sqlite_sequence, which holds one row per
			// AUTOINCREMENT table that has had an insert, not the number of locked apps. With only
			// locked_apps in this database, count is 1, seq is set to 1 and the next added row
			// gets _id 2.
			Cursor cursor = db.rawQuery("select * from sqlite_sequence", null);
			
			cursor.moveToFirst();
			count = cursor.getCount();
			
			cursor.close();
			db.close();
		}

		// Reopened for writing because the readable connection was closed above.
		db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.execSQL("update sqlite_sequence set seq=? where name=?", new String[] {Integer.toString(count), "locked_apps"});
			db.close();
		}
	}
}
