/*
 * STAND-IN for Alipay's PayTask (a billing service that is not rebuilt here). It holds only what
 * the SDK's Alipay wrapper calls, takes no money and answers "4000" (payment failed: unpaid).
 * Only a test's own call to answer() may make it give another status, such as "9000" (paid).
 * A game replaces it with Alipay's own SDK.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

	private static String nextStatus = null;

	public PayTask(Activity activity) {
	}

	/** Test hook: the status that the next payV2 call answers. */
	public static synchronized void answer(String resultStatus) {
		nextStatus = resultStatus;
	}

	public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
		Map<String, String> result = new HashMap<String, String>();
		synchronized (PayTask.class) {
			result.put("resultStatus", nextStatus == null ? "4000" : nextStatus);
			nextStatus = null;
		}
		result.put("memo", "");
		result.put("result", "");
		return result;
	}
}
