/*
 * Startup hook that takes a context and does no work.
 */
package com.selledor.commondisk.blocks;

import android.content.Context;

/**
 * Called once from MainActivity; it sets up nothing yet.
 */
public class BlocksInitializer {
	public static void init(Context context) {
	}
}
