/*
 * Reads and writes the logged-in user's username, token, userid, uuid and account under fixed
 * ConfigUtil keys.
 */
package com.raldator.sdk.app.util;

public class UserInfo {

	private static final String USERNAME = "username";
	private static final String TOKEN = "token";
	private static final String USERID = "userid";
	private static final String UUID = "uuid";
	private static final String ACCOUNT = "account";

	/**
	 * A null uuid keeps the stored value, but commit is still called.
	 */
	public static void setUuid(ConfigUtil cfg, String uuid) {
		if (uuid != null) {
			cfg.storeShareDataWithCommit(UUID, uuid);
		}
		cfg.commit();
	}

	public static String getUuid(ConfigUtil cfg) {
		return cfg.getStringShareData(UUID);
	}

	public static String getUsername(ConfigUtil cfg) {
		return cfg.getStringShareData(USERNAME);
	}

	public static String getToken(ConfigUtil cfg) {
		return cfg.getStringShareData(TOKEN);
	}
	
	public static String getUserid(ConfigUtil cfg) {
		return cfg.getStringShareData(USERID);
	}
	
	/**
	 * Each null argument leaves its stored value unchanged, so a caller can update just the token,
	 * for example.
	 */
	public static void setUserInfo(ConfigUtil cfg, String username, String token, String userid) {
		if (username != null) {
			cfg.storeShareDataWithCommit(USERNAME, username);
		}
		if (token != null) {
			cfg.storeShareDataWithCommit(TOKEN, token);
		}
		if (userid != null) {
			cfg.storeShareDataWithCommit(USERID, userid);
		}
		cfg.commit();
	}
	
	/**
	 * Logout writes empty strings rather than removing keys; AccountFloatingLayer.show treats an
	 * empty token as not logged in.
	 */
	public static void exitLogin(ConfigUtil cfg) {
		cfg.storeShareDataWithCommit(USERNAME, "");
		cfg.storeShareDataWithCommit(TOKEN, "");
		cfg.storeShareDataWithCommit(USERID, "");
		cfg.commit();
	}
	
	/**
	 * Unlike the other setters, this passes a null account straight to ConfigUtil.
	 */
	public static void setAccount(ConfigUtil cfg, String account) {
		cfg.storeShareDataWithCommit(ACCOUNT, account);
		cfg.commit();
	}
	public static String getAccount(ConfigUtil cfg) {
		return cfg.getStringShareData(ACCOUNT);
	}
	
	
}
