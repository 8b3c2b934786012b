/*
 * Drives the login screen from a plain game Activity against the in-process server that
 * SdkTestBase starts. Each test starts NewLoginActivity through RaldatorProxy, builds it from the
 * intent the game recorded, then idles the main looper with await until the server's answers
 * change the views or finish the activity. Results are read from the shadowed result code and
 * intent, from what UserInfo stored in ConfigUtil, from the requests the server recorded and from
 * MessageEvents collected over EventBus. Several tests first register by phone, so that a token
 * and a saved account exist before the screen opens.
 */
package com.raldator.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.raldator.sdk.app.api.BaseAPI;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Init, global config, stored-token login, guest login, saved accounts. */
public class LoginTest extends SdkTestBase {

	@Test
	public void init_signsWithTheGameKey() throws Exception {
		// init is static, so a key the server does not hold makes every signed request fail until
		// init is called again with KEY.
		RaldatorProxy.init(GAME, "another-key");
		RaldatorProxy.startLogin(game);
		NewLoginActivity login = started(game, NewLoginActivity.class);
		// Waits for the panel rather than for API_URL, which stays null here because the config
		// request was refused.
		await(() -> view(login, "raldator_login_fl").getVisibility() == View.VISIBLE);
		assertEquals(null, BaseAPI.API_URL); // /api.html refused the sign
		click(login, "raldator_login_menu_ll3");
		RaldatorAccountActivity account = started(login, RaldatorAccountActivity.class);
		type(account, "raldator_account_login_acc", "alice");
		type(account, "raldator_account_login_pass", "secret1");
		click(account, "raldator_account_login_btn");
		awaitToast("签名错误");
		// The account screen stays open: the next click is signed with KEY, and the server gets as
		// far as looking up alice, who was never registered.
		RaldatorProxy.init(GAME, KEY);
		click(account, "raldator_account_login_btn");
		awaitToast("用户不存在"); // signed right, the server looks the account up
	}

	@Test
	public void openLogin_loadsConfigAndShowsMenu() throws Exception {
		NewLoginActivity login = openLogin();
		// The config answer sets both statics, and the three values joined by '@' in NAME reappear
		// in the user centre's service tab.
		assertEquals(server.baseUrl(), BaseAPI.API_URL);
		assertEquals("游戏助手@800800800@4008008000", BaseAPI.NAME);
		assertEquals(View.VISIBLE, view(login, "raldator_login_fl").getVisibility());
		assertEquals(View.VISIBLE, view(login, "raldator_login_menu_rl").getVisibility());
		// No account has been stored yet, so only the menu shows and the saved-account footprint
		// stays hidden.
		assertEquals(View.GONE, view(login, "raldator_login_footprint_rl").getVisibility());
	}

	@Test
	public void storedToken_logsInWithoutThePanel() throws Exception {
		// Registering leaves a token and userid in ConfigUtil, which openLogin then tries without
		// the player touching the panel.
		registerByPhone("13800138000");
		String userid = UserInfo.getUserid(ConfigUtil.ins(game));
		NewLoginActivity login = openLogin();
		// Finishing on its own shows that the stored token was accepted.
		await(login::isFinishing);
		assertEquals(RaldatorProxy.RESULT_CODE_LOGIN, shadowOf(login).getResultCode());
		Intent result = shadowOf(login).getResultIntent();
		assertEquals("success", result.getStringExtra("data"));
		assertEquals(userid, result.getStringExtra("userid"));
		assertEquals(UserInfo.getToken(ConfigUtil.ins(game)), result.getStringExtra("msg"));
		// The version extra defaults to 0 here, so a result without it would fail.
		assertEquals(123, result.getIntExtra("version", 0));
		// The panel never becomes visible, because the login completed first.
		assertEquals(View.GONE, view(login, "raldator_login_fl").getVisibility());
	}

	@Test
	public void refusedToken_fallsBackToTheSavedAccount() throws Exception {
		registerByPhone("13800138000");
		// Only the token is replaced; the saved phone account still shows in the footprint below.
		UserInfo.setUserInfo(ConfigUtil.ins(game), null, "expired-token", null);
		NewLoginActivity login = loginPanel();
		assertEquals(View.VISIBLE, view(login, "raldator_login_footprint_rl").getVisibility());
		assertEquals("13800138000", text(view(login, "raldator_login_footprint_tv")));
		// Still open, so nothing logged in with the refused token.
		assertTrue(!login.isFinishing());
	}

	@Test
	public void guest_logsInAndIsStored() throws Exception {
		NewLoginActivity login = openLogin();
		click(login, "raldator_login_menu_ll1");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The guest entry opens a confirmation AlertDialog, and its second button, looked up by
		// resource name in the dialog's window, confirms it.
		click(dialog.getWindow().findViewById(Util.getIdByName(login, "id", "raldator_dialog_btn2")));
		await(login::isFinishing);
		Intent result = shadowOf(login).getResultIntent();
		assertEquals(RaldatorProxy.RESULT_CODE_LOGIN, shadowOf(login).getResultCode());
		assertEquals("success", result.getStringExtra("data"));
		// The guest is stored under the returned userid prefixed with 游客.
		assertEquals("游客" + result.getStringExtra("userid"), storedUser());
		assertEquals(result.getStringExtra("msg"), UserInfo.getToken(ConfigUtil.ins(game)));
		// the same result goes out on EventBus, code 0
		assertEquals(1, events.size());
		assertEquals(0, events.get(0).getCode());
		assertEquals(result, events.get(0).getIntent());
	}

	@Test
	public void channel_isSentAsInvAndSigned() throws Exception {
		Bundle metaData = new Bundle();
		metaData.putString("RALDATOR_CHANNEL", "channel-01");
		// The metaData is set on the package's applicationInfo before any request is built, so the
		// SDK reads the channel from it.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = metaData;
		openLogin();
		// server.last returns the parameters of the latest request to a path; the channel travels
		// as inv in both the config call and phone registration.
		assertEquals("channel-01", server.last("/api.html").get("inv"));
		registerByPhone("13800138000");
		assertEquals("channel-01", server.last("/mobile.html").get("inv"));
	}

	@Test
	public void networkFailure_toasts() throws Exception {
		// With the server stopped, the config request fails at the connection.
		server.stop();
		RaldatorProxy.startLogin(game);
		NewLoginActivity login = started(game, NewLoginActivity.class);
		awaitToast("网络中断,请检查网络！");
		// On failure the panel stays hidden.
		assertEquals(View.GONE, view(login, "raldator_login_fl").getVisibility());
	}

	@Test
	public void savedAccounts_pickDeleteAndLogIn() throws Exception {
		registerByPhone("13800138000");
		registerByPhone("13900139000");
		// After exitLogin the screen must show the panel with both saved accounts rather than
		// finishing, as the wait below requires.
		RaldatorProxy.exitLogin(game);
		NewLoginActivity login;
		synchronized (server) { // the window gets focus before the global config answers and the accounts load
			RaldatorProxy.startLogin(game);
			login = started(game, NewLoginActivity.class);
			login.onWindowFocusChanged(true);
		}
		await(() -> view(login, "raldator_login_fl").getVisibility() == View.VISIBLE);
		// The number registered last is the one shown first.
		assertEquals("13900139000", text(view(login, "raldator_login_footprint_tv")));
		assertEquals(View.VISIBLE, view(login, "raldator_login_footprint_open").getVisibility());
		click(login, "raldator_login_footprint_open");
		ListView list = (ListView) shadowOf(login.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(Util.getIdByName(login, "id", "raldator_login_po_lv"));
		// Both registered numbers are listed.
		assertEquals(2, list.getAdapter().getCount());
		click(list.getAdapter().getView(0, null, list));
		await(() -> text(view(login, "raldator_login_footprint_tv")).equals("13800138000"));
		// Deleting row 1 drops 13900139000 from UserInfo's account list; with one account left,
		// the open arrow is hidden.
		click(view(list.getAdapter().getView(1, null, list), "raldator_login_po_item_del"));
		await(() -> list.getAdapter().getCount() == 1);
		assertEquals(View.GONE, view(login, "raldator_login_footprint_open").getVisibility());
		assertTrue(!UserInfo.getAccount(ConfigUtil.ins(game)).contains("13900139000"));
		// "more" shows the menu; the footprint's button logs the picked account in
		click(login, "raldator_login_footprint_more");
		assertEquals(View.VISIBLE, view(login, "raldator_login_menu_rl").getVisibility());
		// Back leaves the menu before the footprint's button is pressed.
		back(login);
		click(login, "raldator_login_footprint_btn");
		await(login::isFinishing);
		assertEquals("success", shadowOf(login).getResultIntent().getStringExtra("data"));
		assertEquals("13800138000", storedUser());
		// The picked account's login also sent a /sign.html request.
		assertNotNull(server.last("/sign.html"));
	}
}
