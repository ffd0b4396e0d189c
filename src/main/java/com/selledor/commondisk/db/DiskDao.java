/*
 * Caches file listings in the SQLite table "tmp", grouped by a path index string. Each row maps to
 * an Intent whose extras use the column names, the same shape the adapters read. Callers replace a
 * listing with saveFiles and read it back with queryFiles. The database opened in the constructor
 * stays open until close, and no other method may be called after that.
 */
package com.selledor.commondisk.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DiskDao {

	/**
	 * Writable handle opened once in the constructor and shared by every method.
	 */
	private SQLiteDatabase database = null;
	
	public DiskDao(Context context) {
		super();
		NativeDbHelper helper = new NativeDbHelper(context);
		database = helper.getWritableDatabase();
	}
	
	/**
	 * Returns an empty list when no row has this path index; the pathIndex column itself is not
	 * copied into the Intents.
	 */
	public List queryFiles(String path_index) {
		List ret = new ArrayList();
		Cursor cursor = database.query("tmp", new String[] { 
				"pathIndex", 
				"name", 
				"fileId", 
				"pic", 
				"type", 
				"size",
				"modTime",
				"isSystem",
				"downUrl",
				"downOthers"
				}, "pathIndex =?", new String[] { path_index }, null, null, null, null);
		while(cursor.moveToNext()) {
			Intent fileInfo = new Intent();
			fileInfo.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
			fileInfo.putExtra("fileId", cursor.getString(cursor.getColumnIndex("fileId")));
			fileInfo.putExtra("type", cursor.getString(cursor.getColumnIndex("type")));
			fileInfo.putExtra("modTime", cursor.getString(cursor.getColumnIndex("modTime")));
			// Stored as 1 or 0.
			fileInfo.putExtra("isSystem", cursor.getInt(cursor.getColumnIndex("isSystem")) == 1);
			fileInfo.putExtra("downUrl", cursor.getString(cursor.getColumnIndex("downUrl")));
			fileInfo.putExtra("downOthers", cursor.getString(cursor.getColumnIndex("downOthers")));
			fileInfo.putExtra("size", cursor.getString(cursor.getColumnIndex("size")));
			int ico = 0;
			// Stored as text; null or an empty string reads as 0, and "42" becomes 42.
			String pic = cursor.getString(cursor.getColumnIndex("pic"));
			if(pic != null && !pic.equals("")) {
				ico = Integer.parseInt(pic);
			}
			fileInfo.putExtra("pic", ico);
			ret.add(fileInfo);
		}
		cursor.close();
		return ret;
	}

	public void close() {
		database.close();
	}

	/**
	 * Replaces rather than appends: old rows for this path index are deleted first, so an empty
	 * list just clears the listing.
	 */
	public void saveFiles(String path_index, List files) {
		deleteFiles(path_index);
		// One ContentValues is reused; all ten keys are put on each pass, so no value carries over
		// from the previous file.
		ContentValues values = new ContentValues();
		for(int i =0; i< files.size(); i++) {
			Intent fileInfo = (Intent) files.get(i);
			values.put("pathIndex", path_index);
			values.put("name", fileInfo.getStringExtra("name"));
			values.put("fileId", fileInfo.getStringExtra("fileId"));
			values.put("pic", fileInfo.getIntExtra("pic", 0));
			values.put("type", fileInfo.getStringExtra("type"));
			values.put("size", fileInfo.getStringExtra("size"));
			values.put("modTime", fileInfo.getStringExtra("modTime"));
			values.put("isSystem", fileInfo.getBooleanExtra("isSystem", false));
			values.put("downUrl", fileInfo.getStringExtra("downUrl"));
			values.put("downOthers", fileInfo.getStringExtra("downOthers"));
			database.insert("tmp", null, values);
		}
	}

	public void deleteFiles(String path_index) {
		database.delete("tmp", "pathIndex =?", new String[] { path_index });
	}
	
}
