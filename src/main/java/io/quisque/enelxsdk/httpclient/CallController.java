package io.quisque.enelxsdk.httpclient;

/**
 * Handle on one asynchronous call; cancel() is only an attempt.
 */
public interface CallController {

	/**
	 * Attempts to cancel this asynchronous operation.
	 */
	void cancel();
}
