/*
 * Wraps one private SharedPreferences file in a lazily created process-wide singleton that offers
 * string reads, a snapshot of all entries and synchronous string writes.
 */
package com.selledor.commondisk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class PrefsManager {
	private final String prefsName = "com.selledor.commondisk" + "_sharepre";
	private SharedPreferences prefs = null;

	/**
	 * The first caller's context opens the preferences; contexts passed by later calls are
	 * ignored.
	 */
	public static PrefsManager getInstance(Context context) {
		if (instance == null) {
			instance = new PrefsManager(context);
		}
		return instance;
	}

	private PrefsManager(Context context) {
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	private static PrefsManager instance;

	public String getString(String key, String def) {
		return prefs.getString(key, def);
	}

	public Map getAll() {
		return prefs.getAll();
	}

	public void putString(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		// Concatenating "" turns a null key into the key "null".
		editor.putString(key + "", value);
		// commit writes synchronously, so the value is stored by the time the method returns.
		editor.commit();
	}
}
