package io.quisque.enelxsdk.httpclient;

/**
 * Enum listing all supported HTTP methods
 */
public enum Method {
	/**
	 * Only these four verbs can be expressed; no other request method exists.
	 */
	GET,
	POST,
	PUT,
	DELETE
}
