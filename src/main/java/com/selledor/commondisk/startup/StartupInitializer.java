/*
 * Startup hook whose body is empty; it ignores its context.
 */
package com.selledor.commondisk.startup;

import android.content.Context;

/**
 * Called once from MainActivity; it sets up nothing yet.
 */
public class StartupInitializer {
	public static void init(Context context) {
	}
}
