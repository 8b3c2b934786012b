/*
 * Shows short messages to the user: toastInfo shows a custom centered Toast, and toastHint shows
 * the stored username greeting as a Crouton over an activity.
 */
package com.raldator.sdk.app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Crouton;

public class ToastView {

	/**
	 * Time of the last info toast actually shown, shared by all callers.
	 */
	private static long mTime = 0;

	@SuppressLint("InflateParams")
	public static void toastInfo(Context context, String text) {
		long cTime = System.currentTimeMillis();
		// Calls within 2000 ms of the last shown toast are dropped, not queued: a call 1500 ms
		// after one shown at 0 is skipped, and the timestamp is left unchanged.
		if (cTime - mTime > 2000) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(Util.getIdByName(context,"layout","raldator_toast"), null);
			TextView tv = (TextView) view.findViewById(Util.getIdByName(context,"id","raldator_toast_tv"));
			tv.setText(text);
			Toast toast = new Toast(context);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(view);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			mTime = cTime;
		}
	}

	/**
	 * Unlike toastInfo, this has no rate limit, and the view is inflated with the application
	 * context.
	 */
	public static void toastHint(Activity activity) {
		Context context = activity.getApplicationContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(Util.getIdByName(context, "layout", "raldator_account_hint"), null);
		TextView tv = (TextView) view.findViewById(Util.getIdByName(context, "id", "raldator_account_hint_tv"));
		tv.setText(UserInfo.getUsername(ConfigUtil.ins(context)) + "，欢迎进入游戏！");
		Crouton.make(activity, view).show();
	}
}
