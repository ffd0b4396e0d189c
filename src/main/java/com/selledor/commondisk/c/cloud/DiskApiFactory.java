/*
 * Builds a KuaipanApi subclass from its class name by reflection, returning null on any failure.
 */
package com.selledor.commondisk.c.cloud;

public class DiskApiFactory {
	public static KuaipanApi createApi(String apiClass) {
		KuaipanApi api = null;
		try {
			api = (KuaipanApi) Class.forName(apiClass).newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return api;
	}
}
