/*
 * Callbacks for one download: its start, its bytes, and whether it succeeded.
 */
package com.selledor.commondisk.net;

public interface DownloadListener {

	void onStart();

	/** Bytes received so far. */
	void onProgress(double download);

	void onFinish(boolean success);
}
