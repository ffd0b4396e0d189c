/*
 * Empty startup hook; the context it receives is not used.
 */
package com.selledor.commondisk.launch;

import android.content.Context;

/**
 * Called once from MainActivity; it sets up nothing yet.
 */
public class LaunchInitializer {
	public static void init(Context context) {
	}
}
