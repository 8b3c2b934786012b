/*
 * Reads the channel string from the host app's manifest meta-data. Returns "" when there is no
 * meta-data, no such key, or the package lookup fails.
 */
package com.raldator.sdk.app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ChannelUtil {

	/** 游戏AndroidManifest.xml中的推广渠道：<meta-data android:name="RALDATOR_CHANNEL" android:value="..."/> */
	public static final String CHANNEL_KEY = "RALDATOR_CHANNEL";

	public static String getChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Object channel = info.metaData == null ? null : info.metaData.get(CHANNEL_KEY);
			if (channel != null) {
				// Uses toString rather than a cast, because Android stores a numeric meta-data
				// value as a number, not a String.
				return channel.toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "";
	}
}
