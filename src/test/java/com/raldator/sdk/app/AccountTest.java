/*
 * Robolectric tests of the account screen: logging in through the login panel's menu, the refusals
 * on login and register, how the saved-account list orders its entries, and registering from the
 * phone screen. Each test builds its state with SdkTestBase helpers. It checks both the Activity
 * results and the requests recorded by the test server.
 */
package com.raldator.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.raldator.sdk.app.model.Account;
import com.raldator.sdk.app.util.AccountParse;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.UserInfo;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Account login and registration, from the login menu and from the phone screen. */
public class AccountTest extends SdkTestBase {

	@Test
	public void accountLogin_fromTheMenu() throws Exception {
		// A registered account is needed first. exitLogin then clears the stored user, so the
		// login panel opens.
		await(registerAccount("alice", "secret1")::isFinishing);
		RaldatorProxy.exitLogin(game);
		NewLoginActivity login = loginPanel();
		click(login, "raldator_login_footprint_more");
		click(login, "raldator_login_menu_ll3");
		RaldatorAccountActivity account = started(login, RaldatorAccountActivity.class);
		type(account, "raldator_account_login_acc", "alice");
		type(account, "raldator_account_login_pass", "secret1");
		// The login button is expected to be enabled once both fields hold text.
		assertEquals(true, view(account, "raldator_account_login_btn").isEnabled());
		click(account, "raldator_account_login_btn");
		// The account screen's result must reach the login panel before the panel's own result can
		// be checked.
		returnResult(account, login);
		assertEquals("alice", server.last("/login.html").get("user"));
		assertEquals(RaldatorProxy.RESULT_CODE_LOGIN, shadowOf(login).getResultCode());
		Intent result = shadowOf(login).getResultIntent();
		assertEquals("success", result.getStringExtra("data"));
		// The login result's msg extra is expected to equal the token stored by the login.
		assertEquals(UserInfo.getToken(ConfigUtil.ins(game)), result.getStringExtra("msg"));
		assertEquals("alice", storedUser());
	}

	@Test
	public void accountLogin_refusals() throws Exception {
		await(registerAccount("alice", "secret1")::isFinishing);
		RaldatorAccountActivity account = Robolectric.buildActivity(RaldatorAccountActivity.class).setup().get();
		// With empty fields the button starts disabled, yet a click is still expected to show the
		// empty-fields toast at once.
		assertFalse(view(account, "raldator_account_login_btn").isEnabled());
		click(account, "raldator_account_login_btn");
		assertEquals("用户名或密码不能为空", toast());
		type(account, "raldator_account_login_acc", "alice");
		type(account, "raldator_account_login_pass", "wrong-pass");
		click(account, "raldator_account_login_btn");
		// Local checks are asserted at once with toast, while refusals that depend on the server's
		// answer are waited for with awaitToast.
		awaitToast("密码错误");
		type(account, "raldator_account_login_acc", "nobody");
		click(account, "raldator_account_login_btn");
		awaitToast("用户不存在");
		assertFalse(account.isFinishing());
	}

	@Test
	public void register_savesTheAccountOnce() throws Exception {
		RaldatorAccountActivity first = registerAccount("alice", "secret1");
		await(first::isFinishing);
		assertEquals(Constants.RESULT_CODE_ACCOUNT, shadowOf(first).getResultCode());
		assertEquals("success", shadowOf(first).getResultIntent().getStringExtra("data"));
		assertEquals("alice", storedUser());
		// logging the same account in again moves it to the end of the saved list, without a duplicate
		registerByPhone("13800138000");
		RaldatorAccountActivity again = Robolectric.buildActivity(RaldatorAccountActivity.class).setup().get();
		type(again, "raldator_account_login_acc", "alice");
		type(again, "raldator_account_login_pass", "secret1");
		click(again, "raldator_account_login_btn");
		await(again::isFinishing);
		// Expected trace: the first registration saves one entry and the phone registration adds a
		// second. Logging in again leaves the phone account first and the re-logged account last,
		// holding the current token.
		ArrayList<Account> saved = AccountParse.stringToList(UserInfo.getAccount(ConfigUtil.ins(game)));
		assertEquals(2, saved.size());
		assertEquals("13800138000", saved.get(0).getAccount());
		assertEquals("alice", saved.get(1).getAccount());
		assertEquals(UserInfo.getToken(ConfigUtil.ins(game)), saved.get(1).getToken());
	}

	@Test
	public void register_refusals() throws Exception {
		await(registerAccount("alice", "secret1")::isFinishing);
		// Registering the same name a second time is refused by the server, and the screen stays
		// open for another attempt.
		RaldatorAccountActivity account = registerAccount("alice", "secret2");
		awaitToast("用户名已存在");
		type(account, "raldator_account_reg_pass2", "secret3");
		// Only the second password changes, so the mismatch is caught locally without a request.
		click(account, "raldator_account_reg_btn");
		assertEquals("两次密码输入不同", toast());
		assertFalse(account.isFinishing());
	}

	@Test
	public void register_fromThePhoneScreen() throws Exception {
		MobileAccountActivity phone = Robolectric.buildActivity(MobileAccountActivity.class).setup().get();
		click(phone, "raldator_mobile_login_reg");
		RaldatorAccountActivity account = started(phone, RaldatorAccountActivity.class);
		// Opened from the phone screen, the account screen shows the register form and hides the
		// login form.
		assertEquals(View.VISIBLE, view(account, "raldator_account_reg_rl").getVisibility());
		assertEquals(View.GONE, view(account, "raldator_account_login_rl").getVisibility());
		type(account, "raldator_account_reg_acc", "bob");
		type(account, "raldator_account_reg_pass1", "secret1");
		type(account, "raldator_account_reg_pass2", "secret1");
		click(account, "raldator_account_reg_btn");
		returnResult(account, phone);
		// The register result goes back to the phone screen first, and the phone screen then
		// finishes with its own result code.
		assertEquals(Constants.RESULT_CODE_MOBILE_REGISTER, shadowOf(account).getResultCode());
		await(phone::isFinishing);
		assertEquals(Constants.RESULT_CODE_MOBILE, shadowOf(phone).getResultCode());
		assertEquals("success", shadowOf(phone).getResultIntent().getStringExtra("data"));
		assertEquals("bob", storedUser());
	}
}
