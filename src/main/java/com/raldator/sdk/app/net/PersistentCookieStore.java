/*
 * Keeps server cookies as plain name-to-value pairs in a private SharedPreferences file and
 * rebuilds a Cookie header from them. HCKHttpClient feeds it Set-Cookie values and reads the
 * header back.
 */
package com.raldator.sdk.app.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

/**
 * 服务器Cookie保存在SharedPreferences中，重启后仍随请求发送。
 */
public class PersistentCookieStore {

	private static final String COOKIE_PREFS = "CookiePrefsFile";
	private SharedPreferences cookiePrefs;

	public PersistentCookieStore(Context context) {
		cookiePrefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
	}

	void addCookies(List<String> setCookieHeaders) {
		SharedPreferences.Editor editor = cookiePrefs.edit();
		for (String header : setCookieHeaders) {
			// Only the name and value are kept; domain, path and expiry are dropped, so a stored
			// cookie is sent with every later request. An already expired cookie, such as one with
			// Max-Age=0, deletes the stored entry instead.
			for (HttpCookie cookie : HttpCookie.parse(header)) {
				if (cookie.hasExpired()) {
					editor.remove(cookie.getName());
				} else {
					editor.putString(cookie.getName(), cookie.getValue());
				}
			}
		}
		editor.commit();
	}

	String getCookieHeader() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ?> entry : cookiePrefs.getAll().entrySet()) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			// For example, stored sid=abc and lang=zh yield "sid=abc; lang=zh", in whatever order
			// getAll returns them.
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return sb.toString();
	}
}
