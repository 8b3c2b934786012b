/*
 * Process-wide wrapper over one private SharedPreferences file, with a single shared Editor that
 * all writes go through.
 */
package com.raldator.sdk.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigUtil {

	private static final String CONFIG_NAME = "raldator_config";
	private static ConfigUtil mConfig;
	private SharedPreferences mShare;
	private SharedPreferences.Editor mEditor;

	private ConfigUtil(Context context) {
		// Takes the application context, so the singleton does not keep the Activity passed to the
		// first ins call. Contexts passed to later calls are ignored.
		mShare = context.getApplicationContext().getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		mEditor = mShare.edit();
	}

	public static synchronized ConfigUtil ins(Context context) {
		if (mConfig == null) {
			mConfig = new ConfigUtil(context);
		}
		return mConfig;
	}

	public void storeShareDataWithCommit(String key, String value) {
		mEditor.putString(key, value);
		mEditor.commit();
	}

	public void commit() {
		mEditor.commit();
	}

	public String getStringShareData(String key) {
		// A missing key reads as "" rather than null.
		return mShare.getString(key, "");
	}
}
