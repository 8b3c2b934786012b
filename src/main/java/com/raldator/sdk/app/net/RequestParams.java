/*
 * Wraps the caller's map as it is and turns it into a URL-encoded form string for HCKHttpClient.
 */
package com.raldator.sdk.app.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class RequestParams {

	private Map<String, String> params;

	public RequestParams(Map<String, String> source) {
		params = source;
	}

	/** 表单编码：a=1&b=2 */
	public String getParamString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// A null value becomes empty, so {a=1, b=null} encodes as "a=1&b=". A space
				// becomes "+". Pairs follow the map's iteration order.
				String value = entry.getValue() == null ? "" : entry.getValue();
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
		}
		return sb.toString();
	}
}
