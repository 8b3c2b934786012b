/*
 * Maps each public method to one server endpoint. Each method wraps the caller's key-value map in
 * RequestParams and hands it to the inherited request as a POST, along with the listener,
 * requestCode and Context. Every method here has the same shape and differs only in its relative
 * path. The caller's requestCode is therefore what lets the listener tell which call a response
 * belongs to. Because all endpoints share BaseAPI's static client, the first call also sets up the
 * cookie store that later calls reuse.
 */
package com.raldator.sdk.app.api;

import android.content.Context;

import com.raldator.sdk.app.Base;
import com.raldator.sdk.app.net.RequestParams;

import java.util.Map;

public class LoginAPI extends BaseAPI {

	/**
	 * The path keeps its leading "/" because getAbsoluteUrl joins it directly to the base URL.
	 */
	public void pge(Map<String, String> map, Base listener, int requestCode, Context mContext) {
		RequestParams params = new RequestParams(map);
		request("/package.html", params, HTTPMETHOD_POST, listener, requestCode, mContext);
	}

	public void gift(Map<String, String> map, Base listener, int requestCode, Context mContext) {
		RequestParams params = new RequestParams(map);
		request("/gift.html", params, HTTPMETHOD_POST, listener, requestCode, mContext);
	}
	
	public void sign(Map<String, String> map, Base listener, int requestCode, Context mContext) {
		RequestParams params = new RequestParams(map);
		request("/sign.html", params, HTTPMETHOD_POST, listener, requestCode, mContext);
	}
	
	public void api(Map<String, String> map, Base listener, int requestCode, Context mContext) {
		RequestParams params = new RequestParams(map);
		request("/api.html", params, HTTPMETHOD_POST, listener, requestCode, mContext);
	}
	
	public void verify(Map<String, String> map, Base listener, int requestCode, Context mContext) {
		RequestParams params = new RequestParams(map);
		request("/verify.html", params, HTTPMETHOD_POST, listener, requestCode, mContext);
	}

	public void note(Map<String, String> map, Base listener, int requestCode, Context mContext) {
		RequestParams params = new RequestParams(map);
		request("/note.html", params, HTTPMETHOD_POST, listener, requestCode, mContext);
	}
	
	/**
	 * On success the listener receives requestCode with the unparsed response body; on failure it
	 * receives only Base.ERROR.
	 */
	public void login(Map<String, String> map, Base listener, int requestCode, Context mContext) {
		RequestParams params = new RequestParams(map);
		request("/login.html", params, HTTPMETHOD_POST, listener, requestCode, mContext);
	}

	public void mobile(Map<String, String> map, Base listener, int requestCode, Context mContext) {
		RequestParams params = new RequestParams(map);
		request("/mobile.html", params, HTTPMETHOD_POST, listener, requestCode, mContext);
	}
	/**
	 * A new endpoint follows this same pattern with its own path, sent as POST with the leading
	 * slash kept.
	 */
	public void register(Map<String, String> map, Base listener, int requestCode, Context mContext) {
		RequestParams params = new RequestParams(map);
		request("/register.html", params, HTTPMETHOD_POST, listener, requestCode, mContext);
	}

	public void spay(Map<String, String> map, Base listener, int requestCode, Context mContext) {
		RequestParams params = new RequestParams(map);
		request("/spay.html", params, HTTPMETHOD_POST, listener, requestCode, mContext);
	}
	public void tourist(Map<String, String> map, Base listener, int requestCode, Context mContext) {
		RequestParams params = new RequestParams(map);
		request("/tourist.html", params, HTTPMETHOD_POST, listener, requestCode, mContext);
	}
	public void bind(Map<String, String> map, Base listener, int requestCode, Context mContext) {
		RequestParams params = new RequestParams(map);
		request("/bind.html", params, HTTPMETHOD_POST, listener, requestCode, mContext);
	}
	
	public void card(Map<String, String> map, Base listener, int requestCode, Context mContext) {
		RequestParams params = new RequestParams(map);
		request("/card.html", params, HTTPMETHOD_POST, listener, requestCode, mContext);
	}
}
