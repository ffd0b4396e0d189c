/*
 * Startup hook with an empty body; nothing is initialised.
 */
package com.selledor.commondisk.text;

import android.content.Context;

/**
 * Called once from MainActivity; it sets up nothing yet.
 */
public class TextInitializer {
	public static void init(Context context) {
	}
}
