/*
 * Contract for one upload: a cancel flag the sender polls, progress text, and the final answer.
 */
package com.selledor.commondisk.net;

/**
 * Follows one upload: progress as a percent text, then the server's answer or a non-empty error.
 */
public interface TransferListener {

	boolean isCancelled();

	void onComplete(String result, String error);

	void onProgress(String progress);
}
