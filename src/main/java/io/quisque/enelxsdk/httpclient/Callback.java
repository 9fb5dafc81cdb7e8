package io.quisque.enelxsdk.httpclient;

/**
 * Custom callback class to receive answers of asynchronous HTTP calls.
 *
 * @param <R> the declared type of the response.
 * @param <F> the declared type of the failure.
 */
public abstract class Callback<R, F> {

	/**
	 * Stays null until something assigns it, so check it before cancelling.
	 */
	protected CallController mCallController;


	/**
	 * Method to be called upon successful invocation of any target method.
	 *
	 * @param response the response.
	 */
	public abstract void onResponse(R response);

	/**
	 * Method to be called upon failure.
	 *
	 * @param failure the failure.
	 */
	public abstract void onFailure(F failure);

	/**
	 * Method to be called upon network errors or other errors.
	 *
	 * @return True if the error was properly handled, false otherwise
	 */
	public boolean onNetworkError() {
		// By default network errors are reported as unhandled; override to handle them.
		return false;
	}

	/**
	 * Method to be called upon cancellation of this async operation.
	 *
	 * @return True if the cancel was properly handled, false otherwise
	 */
	public boolean onCancel() {
		// By default cancellation is reported as unhandled; override to handle it.
		return false;
	}


}
