/*
 * Reads and writes preferences through PrefsManager with the context held in ACommonDisk.instance,
 * and blanks groups of entries chosen by key prefix.
 */
package com.selledor.commondisk.util;

import com.selledor.commondisk.ACommonDisk;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PrefsUtil {
	public static String getPref(String key) {
		// A missing key comes back as the empty string.
		return PrefsManager.getInstance(ACommonDisk.instance).getString(key, "");
	}

	public static void putPref(String key, String value) {
		PrefsManager.getInstance(ACommonDisk.instance).putString(key, value);
	}

	public static void clearLoginInfo() {
		Map allPrefs = PrefsManager.getInstance(ACommonDisk.instance).getAll();
		Set set = allPrefs.keySet();
		String key;
		for (Iterator iter = set.iterator(); iter.hasNext();) {
			key = (String) iter.next();
			if (key.startsWith("Username") || key.startsWith("Pwd")) {
				// Entries are overwritten with "" rather than removed, so the keys stay in the
				// file.
				putPref(key, "");
			}
		}
	}

	public static void clearPrefsExceptLogin() {
		Map allPrefs = PrefsManager.getInstance(ACommonDisk.instance).getAll();
		Set set = allPrefs.keySet();
		String key;
		for (Iterator iter = set.iterator(); iter.hasNext();) {
			key = (String) iter.next();
			
			// Keeps entries whose keys start with Username, Pwd or First; for example
			// "FirstLaunch" is left alone while "Theme" is set to "".
			if (!key.startsWith("Username") && !key.startsWith("Pwd") && !key.startsWith("First")) {
				putPref(key, "");
			}
		}

	}
}
