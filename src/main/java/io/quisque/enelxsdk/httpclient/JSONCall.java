package io.quisque.enelxsdk.httpclient;

import android.content.Context;

import io.quisque.enelxsdk.utils.URLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP request with a JSON body and a JSON answer. execute runs it off the main thread, then
 * hands the answer to onCompleted, or a failure to onError, on that thread. Subclasses report to
 * the caller through notifyResponse and notifyFailure.
 *
 * @param <R> the declared type of the response.
 * @param <F> the declared type of the failure.
 */
public abstract class JSONCall<R, F> {

	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

	private Callback<R, F> mCallback;

	protected abstract String buildUrl();

	protected abstract Method buildMethod();

	/**
	 * @param response the body parsed as JSON, or null when the body is empty.
	 */
	protected abstract void onCompleted(int statusCode, Map<String, String> headers, JSONObject response);

	protected abstract void onError(Exception exception);

	protected Map<String, String> buildRequestHeaders() {
		return null;
	}

	/**
	 * Query parameters, URL-encoded and appended to buildUrl().
	 */
	protected Map<String, String> buildRequestParams() {
		return null;
	}

	/**
	 * The JSON body, sent when not null.
	 */
	protected JSONObject buildRequestObject() throws JSONException {
		return null;
	}

	protected void notifyResponse(R response) {
		mCallback.onResponse(response);
	}

	protected void notifyFailure(F failure) {
		mCallback.onFailure(failure);
	}

	public void execute(Context context, Callback<R, F> callback) {
		mCallback = callback;
		Request request = new Request();
		callback.mCallController = request;
		sExecutor.execute(request);
	}

	private class Request implements Runnable, CallController {

		private volatile boolean mCancelled = false;
		private volatile HttpURLConnection mConnection;

		@Override
		public void cancel() {
			mCancelled = true;
			HttpURLConnection connection = mConnection;
			if (connection != null) {
				connection.disconnect();
			}
		}

		@Override
		public void run() {
			int statusCode;
			Map<String, String> headers = new HashMap<>();
			JSONObject response;
			try {
				StringBuilder url = new StringBuilder(buildUrl());
				Map<String, String> params = buildRequestParams();
				if (params != null) {
					char separator = '?';
					for (Map.Entry<String, String> param : params.entrySet()) {
						url.append(separator).append(URLUtils.encode(param.getKey()))
								.append('=').append(URLUtils.encode(param.getValue()));
						separator = '&';
					}
				}
				JSONObject body = buildRequestObject();

				HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
				mConnection = connection;
				connection.setRequestMethod(buildMethod().name());
				Map<String, String> requestHeaders = buildRequestHeaders();
				if (requestHeaders != null) {
					for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
						connection.setRequestProperty(header.getKey(), header.getValue());
					}
				}
				if (body != null) {
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				}
				connection.connect();
				// A cancel made before the connection existed could not disconnect it
				if (mCancelled) {
					throw new CancellationException("call cancelled");
				}
				if (body != null) {
					try (OutputStream out = connection.getOutputStream()) {
						out.write(body.toString().getBytes(StandardCharsets.UTF_8));
					}
				}

				statusCode = connection.getResponseCode();
				for (String name : connection.getHeaderFields().keySet()) {
					// The status line comes under a null name
					if (name != null) {
						headers.put(name, connection.getHeaderField(name));
					}
				}
				String text = read(statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream());
				response = text.trim().isEmpty() ? null : new JSONObject(text);
				connection.disconnect();
			} catch (Exception e) {
				// Also what a disconnect from cancel() throws, which need not be an IOException
				fail(e);
				return;
			}
			if (mCancelled) {
				fail(new CancellationException("call cancelled"));
				return;
			}
			onCompleted(statusCode, headers, response);
		}

		/**
		 * A cancelled call reports only its cancellation, anything else is a network error; either
		 * reaches onError when the callback leaves it unhandled.
		 */
		private void fail(Exception e) {
			if (mCancelled) {
				if (!mCallback.onCancel()) {
					onError(new CancellationException("call cancelled"));
				}
			} else if (!mCallback.onNetworkError()) {
				onError(e);
			}
		}

		private String read(InputStream in) throws IOException {
			if (in == null) {
				return "";
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			try {
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
