/*
 * Receives the start and the result of each disk request, keyed by its type number.
 */
package com.selledor.commondisk.net;

/**
 * Receives the answers of the disk requests. A non-empty rawError means the request failed.
 */
public interface DiskCallback {

	void onTaskResult(int type, String rawResponse, String rawError);

	/** Called when a request of this type is sent, before its answer. */
	void onTaskStart(int type);
}
