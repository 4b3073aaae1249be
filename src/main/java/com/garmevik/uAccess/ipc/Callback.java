/*
 * Implementations receive the outcome of one AP upload through three calls; the interface itself
 * enforces no order between them.
 */
package com.garmevik.uAccess.ipc;

/**
 * Receives the outcome of an AP upload: onUploadFailed on failure, onUploadFinished when the
 * upload ends, and onUploadSucceeded with the new and enhanced AP counts after a success.
 */
public interface Callback
{
	void onUploadFailed(String message);

	void onUploadSucceeded(int newCount, int enhanced);

	void onUploadFinished();
}
