/*
 * Small helpers: resource lookup by name in the host app's package, the current time as text, a
 * stored device id and a mobile-number check.
 */
package com.raldator.sdk.app.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

public class Util {

	public static int getIdByName(Context context, String type, String name) {
		// Returns 0 when no resource of that name and type exists.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getTimeMillis() {
		return String.valueOf(System.currentTimeMillis());
	}

	/** 设备ID：首次生成后保存 */
	public static String getUUID(Context context) {
		ConfigUtil cfg = ConfigUtil.ins(context);
		String uuid = UserInfo.getUuid(cfg);
		if (TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
			UserInfo.setUuid(cfg, uuid);
		}
		return uuid;
	}

	/** 大陆11位手机号 */
	public static boolean checkMobile(String mobile) {
		// The whole string must match: "13800138000" passes, while "12800138000" (second digit 2)
		// and "1380013" (too short) fail.
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}
}
