/*
 * Callback base class whose methods all do nothing, so a caller subclasses it and overrides only
 * the events it needs.
 */
package com.raldator.sdk.app.net;

import org.apache.http.Header;

/**
 * 请求回调，均在主线程执行：onStart，然后onSuccess（2xx）或onFailure（网络错误或其他状态码），最后onFinish。
 */
public class HCKHttpResponseHandler {

	public void onStart(String url) {
	}

	public void onSuccess(int statusCode, Header[] headers, String content) {
	}

	public void onFailure(Throwable error, String content) {
	}

	public void onFinish(String url) {
	}
}
