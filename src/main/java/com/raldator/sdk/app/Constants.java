/*
 * Request and result codes for the SDK's screens; each pair shares one value, and the bind screen
 * returns RESULT_CODE_BIND whatever its outcome.
 */
package com.raldator.sdk.app;

public interface Constants {
	public static final int RESULT_CODE_MOBILE_REGISTER = 11;
	public static final int REQUEST_CODE_MOBILE_REGISTER = 11;
	public static final int RESULT_CODE_ACCOUNT = 22;
	public static final int REQUEST_CODE_ACCOUNT = 22;
	public static final int RESULT_CODE_MOBILE = 33;
	public static final int REQUEST_CODE_MOBILE = 33;
	/**
	 * 手机号码绑定
	 */
	public static final int RESULT_CODE_BIND = 44;
	public static final int REQUEST_CODE_BIND = 44;
	public static final int RESULT_CODE_WEB_PAY = 55;
	public static final int REQUEST_CODE_WEB_PAY = 55;
}
