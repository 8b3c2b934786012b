/*
 * Sends HTTP requests through one static client shared by every instance and reports each result
 * to a listener while a progress dialog is shown. Subclasses call request with a relative path. On
 * first use, request builds the client with a 15000 ms timeout and a persistent cookie store. It
 * then sends through the static post or get helpers, which resolve the path with getAbsoluteUrl.
 * Each response handler closes the dialog before calling the listener.
 */
package com.raldator.sdk.app.api;

import android.app.ProgressDialog;
import android.content.Context;

import com.raldator.sdk.app.Base;
import com.raldator.sdk.app.net.HCKHttpClient;
import com.raldator.sdk.app.net.HCKHttpResponseHandler;
import com.raldator.sdk.app.net.PersistentCookieStore;
import com.raldator.sdk.app.net.RequestParams;

import org.apache.http.Header;

public abstract class BaseAPI {

	/* 域名切换 */
	public static String API_URL = null;

	public static final String API_SERVER = "https://api.gamesdk.example";
	public static final String currentVersionCode = "123";
	
	public static String NAME = null;
	
	public static final String API_KEY = "";
	/**
	 * POST请求
	 */
	public static final String HTTPMETHOD_POST = "POST";

	/**
	 * GET请求
	 */
	public static final String HTTPMETHOD_GET = "GET";

	private static HCKHttpClient client = null;
	private ProgressDialog mProgressDialog;

	/**
	 * Joins the base and the path with no separator, so paths must start with "/": "/login.html"
	 * with API_URL null gives API_SERVER followed by "/login.html".
	 */
	public static String getAbsoluteUrl(String relativeUrl) {
		if (API_URL == null) {
			return API_SERVER + relativeUrl;
		} else {
			return API_URL + relativeUrl;
		}
	}

	public static void get(String url, RequestParams params, HCKHttpResponseHandler responseHandler) {
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void post(String url, RequestParams params, HCKHttpResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * Lazily builds the shared client with the same timeout as request, but without a cookie
	 * store.
	 */
	public static HCKHttpClient getInstance() {
		if (client != null) {
			return client;
		}
		client = new HCKHttpClient();
		client.setTimeout(15000);
		return client;
	}

	private static PersistentCookieStore cookieStore;

	/**
	 * Exceptions while creating or showing the dialog are swallowed, and the request still goes
	 * ahead.
	 */
	private void showLoadDialog(Context mContext) {
		try {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage("数据加载中，请稍候……");
			mProgressDialog.show();
		} catch (Exception e) {
		}
	}

	private void closeDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
	}

	protected void request(String url, RequestParams params, String postMethod, final Base listener,
			final int requestCode, Context mContext) {
		showLoadDialog(mContext);
		if (client == null) {
			client = new HCKHttpClient();
			client.setTimeout(15000);
			cookieStore = new PersistentCookieStore(mContext);
			client.setCookieStore(cookieStore);
		}
		// Any method string other than "POST" is sent as GET.
		if (postMethod.equals(HTTPMETHOD_POST)) {
			post(url, params, new HCKHttpResponseHandler() {

				public void onStart(String url) {
					super.onStart(url);
				}

				public void onFinish(String url) {
					super.onFinish(url);
				}

				// The raw response body goes to the listener tagged with requestCode; on failure
				// only Base.ERROR is passed, without the code.
				public void onSuccess(int statusCode, Header[] headers, String content) {
					super.onSuccess(statusCode, headers, content);
					closeDialog();
					listener.refresh(requestCode, content);
				}

				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					closeDialog();
					listener.refresh(Base.ERROR);
				}
			});
		} else {
			get(url, params, new HCKHttpResponseHandler() {

				public void onStart(String url) {
					super.onStart(url);
				}

				public void onFinish(String url) {
					super.onFinish(url);
				}

				public void onSuccess(int statusCode, Header[] headers, String content) {
					super.onSuccess(statusCode, headers, content);
					closeDialog();
					listener.refresh(requestCode, content);
				}

				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					closeDialog();
					listener.refresh(Base.ERROR);
				}

			});
		}

	}

	public interface MessageListener {
		public void OnMessageGet(String msg);

	}

}
