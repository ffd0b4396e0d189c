/*
 * Keeps one shared disk API, built lazily from the class name saved under IDiskApi; setApiClass
 * replaces it and saves the name.
 */
package com.selledor.commondisk.c.cloud;

import com.selledor.commondisk.net.DiskCallback;
import com.selledor.commondisk.util.PrefsUtil;

public class DiskApiHolder {
	public static KuaipanApi instance;

	public static KuaipanApi getInstance() {
		if (instance == null) {
			String apiClass = PrefsUtil.getPref("IDiskApi");
			// An empty saved name leaves instance null, which getInstance and attach then return.
			if (apiClass.length() > 0)
				instance = DiskApiFactory.createApi(apiClass);
		}
		return instance;
	}

	public static KuaipanApi attach(DiskCallback callback) {
		instance = getInstance();
		if (instance != null)
			instance.setListener(callback);
		return instance;
	}

	public static void setApiClass(String apiClass) {
		instance = DiskApiFactory.createApi(apiClass);
		PrefsUtil.putPref("IDiskApi", apiClass);
	}
}
