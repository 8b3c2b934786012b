/*
 * Sends GET or POST form requests with HttpURLConnection, on a new thread for each request, and
 * hands the outcome to an HCKHttpResponseHandler on the main thread. Cookies go through an
 * optional PersistentCookieStore: its header is attached before sending, and every Set-Cookie
 * value of the response is stored afterwards. A status outside 2xx becomes a failure that still
 * carries the response body.
 */
package com.raldator.sdk.app.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * 表单请求在后台线程发送，回调回到主线程。
 */
public class HCKHttpClient {

	/**
	 * Milliseconds, used as both the connect timeout and the read timeout.
	 */
	private int timeout = 15000;
	private PersistentCookieStore cookieStore;
	/**
	 * Bound to the main looper, so results are delivered on the UI thread whatever thread called
	 * get or post.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setCookieStore(PersistentCookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	public void get(String url, RequestParams params, HCKHttpResponseHandler responseHandler) {
		// The query is appended even when it is empty, which gives a URL ending in "?".
		send("GET", url + "?" + params.getParamString(), null, responseHandler);
	}

	public void post(String url, RequestParams params, HCKHttpResponseHandler responseHandler) {
		send("POST", url, params.getParamString(), responseHandler);
	}

	private void send(final String method, final String url, final String body,
			final HCKHttpResponseHandler responseHandler) {
		// onStart runs synchronously on the caller's thread, before the worker thread starts.
		responseHandler.onStart(url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = 0;
				String content = null;
				// Zero-length, so that toArray below allocates an array of exactly the right size.
				Header[] headers = new Header[0];
				Throwable error = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(timeout);
					conn.setReadTimeout(timeout);
					conn.setRequestMethod(method);
					String cookie = cookieStore == null ? "" : cookieStore.getCookieHeader();
					if (cookie.length() > 0) {
						conn.setRequestProperty("Cookie", cookie);
					}
					if (body != null) {
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = conn.getOutputStream();
						out.write(body.getBytes("UTF-8"));
						out.close();
					}
					status = conn.getResponseCode();
					// A status of 400 or more carries its body on the error stream. getErrorStream
					// can return null, which read turns into null content.
					content = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
					List<Header> list = new ArrayList<Header>();
					List<String> cookies = new ArrayList<String>();
					for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
						// The status line is listed under a null key and is skipped.
						if (field.getKey() != null) {
							for (String value : field.getValue()) {
								list.add(new BasicHeader(field.getKey(), value));
								if (field.getKey().equalsIgnoreCase("Set-Cookie")) {
									cookies.add(value);
								}
							}
						}
					}
					headers = list.toArray(headers);
					if (cookieStore != null) {
						cookieStore.addCookies(cookies);
					}
					conn.disconnect();
					// For example, a 404 reads the error body and sets an "HTTP 404" error, so
					// onFailure receives that body as content.
					if (status < 200 || status >= 300) {
						error = new IOException("HTTP " + status);
					}
				} catch (IOException e) {
					// On a network error the status stays 0 and content stays null, unless the
					// body was already read.
					error = e;
				}
				final int statusCode = status;
				final String result = content;
				final Header[] resultHeaders = headers;
				final Throwable failure = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (failure == null) {
							responseHandler.onSuccess(statusCode, resultHeaders, result);
						} else {
							responseHandler.onFailure(failure, result);
						}
						// onFinish runs after either outcome.
						responseHandler.onFinish(url);
					}
				});
			}
		}).start();
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
