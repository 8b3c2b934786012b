/*
 * Runs an Alipay payV2 call on a new thread and posts its resultStatus back to the main thread.
 * There report maps the status onto exactly one AlipayResultCallBack method, once per doPay call.
 */
package com.raldator.sdk.app.pay.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * 支付宝支付：后台线程调起PayTask，在主线程回报结果。
 */
public class Alipay {

	private Activity mActivity;
	private String mPayParam;
	private AlipayResultCallBack mCallback;

	public interface AlipayResultCallBack {
		void onSuccess();

		void onDealing();

		/** 1 结果解析错误，2 支付失败，3 网络连接错误 */
		void onError(int errorCode);

		void onCancel();
	}

	public Alipay(Activity activity, String payParam, AlipayResultCallBack callback) {
		mActivity = activity;
		mPayParam = payParam;
		mCallback = callback;
	}

	public void doPay() {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Map<String, String> result = new PayTask(mActivity).payV2(mPayParam, true);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Parsing and reporting happen on the main thread, so every callback runs
						// there.
						report(result.get("resultStatus"));
					}
				});
			}
		}).start();
	}

	private void report(String resultStatus) {
		int status;
		try {
			// A status that is not a number, such as "abc", ends with onError(1).
			status = Integer.parseInt(resultStatus);
		} catch (NumberFormatException e) {
			mCallback.onError(1);
			return;
		}
		if (status == 9000) {
			mCallback.onSuccess();
		} else if (status == 8000) {
			mCallback.onDealing();
		} else if (status == 6001) {
			mCallback.onCancel();
		} else if (status == 6002) {
			mCallback.onError(3);
		} else {
			mCallback.onError(2);
		}
	}
}
