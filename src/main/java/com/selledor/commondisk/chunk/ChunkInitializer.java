/*
 * Startup hook taking a context; its body is empty.
 */
package com.selledor.commondisk.chunk;

import android.content.Context;

/**
 * Called once from MainActivity; it sets up nothing yet.
 */
public class ChunkInitializer {
	public static void init(Context context) {
	}
}
