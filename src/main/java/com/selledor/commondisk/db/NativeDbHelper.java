/*
 * Opens the app database and defines its two tables, disk_tmp and tmp, the file cache that DiskDao
 * reads and writes. The framework calls onCreate on first open and onUpgrade when the stored
 * version is below DATABASE_VERSION. An upgrade drops both tables and recreates them, so any
 * cached rows are lost rather than migrated.
 */
package com.selledor.commondisk.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class NativeDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "commondisk.db";
    /**
     * Raising this number makes the next open run onUpgrade, which wipes both tables.
     */
    private static final int DATABASE_VERSION = 2;
    private static NativeDbHelper instance = null;

    public NativeDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private void createTables(SQLiteDatabase db) {
    	Log.d("NativeDbHelper", "createTable");
        // Both CREATE statements run inside one transaction.
        db.beginTransaction();
        try {
			db.execSQL(
	            "CREATE TABLE disk_tmp(" +
	    		"_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
	    		"disk_name TEXT, " +
	    		"username_md5 TEXT, " +
	    		"path_name TEXT, " +
	    		"path_index TEXT, " +
	    		"data_json TEXT, " +
	    		"state_position TEXT " +
	    		")"
	        );

			// Every column is TEXT, so DiskDao writes the integer pic and boolean isSystem values
			// under text affinity and converts them back when reading.
			db.execSQL(
		            "CREATE TABLE tmp(" +
		    		"_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
		    		"pathIndex TEXT, " +
		    		"name TEXT, " +
		    		"fileId TEXT, " +
		    		"pic TEXT, " +
		    		"type TEXT, " +
		    		"size TEXT, " +
		    		"modTime TEXT, " +
		    		"isSystem TEXT, " +
		    		"downUrl TEXT, " +
		    		"downOthers TEXT " +
		    		")"
		        );
		} catch (SQLException e) {
			Log.e("NativeDbHelper", "Create table fail.", e);
			e.printStackTrace();
		}
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private void dropTables(SQLiteDatabase db) {
    	Log.d("NativeDbHelper", "dropAllTable");
		// IF EXISTS lets the drop succeed even when a table is absent.
		db.execSQL("DROP TABLE IF EXISTS disk_tmp");
        db.execSQL("DROP TABLE IF EXISTS tmp");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	Log.d("NativeDbHelper", "Database on create.");
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.d("NativeDbHelper", "Upgrade table.");
        // Drop before create, so the recreated tables match the current definitions.
        dropTables(db);
        createTables(db);
    }

}
