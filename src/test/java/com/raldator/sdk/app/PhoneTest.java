/*
 * Covers MobileAccountActivity's flows and one BoundActivity binding, reading SMS codes from the
 * server's smsCode record. The verify step chooses the path: an unknown number shows the
 * registration layout, and a known one shows the login layout, with the code or password section
 * shown according to whether the account has a password. Except for the first test, the screens
 * are built directly with Robolectric rather than through the login menu, so results are read from
 * the phone activity itself.
 */
package com.raldator.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Phone registration, code login and password login, from the login menu. */
public class PhoneTest extends SdkTestBase {

	@Test
	public void newNumber_registersWithTheSmsCode() throws Exception {
		NewLoginActivity login = openLogin();
		click(login, "raldator_login_menu_ll2");
		MobileAccountActivity phone = started(login, MobileAccountActivity.class);
		type(phone, "raldator_mobile_verify_number", "13800138000");
		// The field regroups the digits as 3-4-4 with spaces as they are typed.
		assertEquals("138 0013 8000", text(view(phone, "raldator_mobile_verify_number")));
		click(phone, "raldator_mobile_verify_next");
		// A code exists only once the server has handled the verify request, which is when the
		// register layout is shown.
		await(() -> server.smsCode("13800138000") != null);
		assertEquals(View.VISIBLE, view(phone, "raldator_mobile_reg_rl").getVisibility());
		assertEquals("即将登录手机号：138 0013 8000", text(view(phone, "raldator_mobile_reg_tv")));
		type(phone, "raldator_mobile_reg_et", server.smsCode("13800138000"));
		click(phone, "raldator_mobile_reg_btn");
		// returnResult hands the phone screen's result to the login screen, which then finishes
		// with its own login result.
		returnResult(phone, login);
		assertEquals("success", shadowOf(phone).getResultIntent().getStringExtra("data"));
		assertEquals(RaldatorProxy.RESULT_CODE_LOGIN, shadowOf(login).getResultCode());
		assertEquals("13800138000", storedUser());
	}

	@Test
	public void numberWithoutPassword_logsInByCode() throws Exception {
		registerByPhone("13800138000");
		// Built directly, without a login screen, so its own result intent is checked.
		MobileAccountActivity phone = Robolectric.buildActivity(MobileAccountActivity.class).setup().get();
		type(phone, "raldator_mobile_verify_number", "13800138000");
		click(phone, "raldator_mobile_verify_next");
		await(() -> view(phone, "raldator_mobile_login_rl").getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, view(phone, "raldator_mobile_login_code_rl").getVisibility());
		assertEquals(View.GONE, view(phone, "raldator_mobile_login_pass_rl").getVisibility());
		click(phone, "raldator_mobile_login_btn_pass");
		// The password button only toasts when the account has no password.
		assertEquals("此账号未设置密码，请用验证码登录", toast());
		click(phone, "raldator_mobile_login_code_btn");
		awaitToast("短信验证码已发送，请注意查收短信");
		// Types whichever of two six-digit values differs from the code the server sent, so the
		// code is sure to be wrong.
		type(phone, "raldator_mobile_login_code_et", "000000".equals(server.smsCode("13800138000")) ? "111111" : "000000");
		click(phone, "raldator_mobile_login_btn");
		awaitToast("验证码错误");
		// A second code request; await only checks that some code is recorded for the number.
		click(phone, "raldator_mobile_login_code_btn");
		await(() -> server.smsCode("13800138000") != null);
		type(phone, "raldator_mobile_login_code_et", server.smsCode("13800138000"));
		click(phone, "raldator_mobile_login_btn");
		await(phone::isFinishing);
		assertEquals("success", shadowOf(phone).getResultIntent().getStringExtra("data"));
	}

	@Test
	public void boundNumber_logsInWithTheAccountPassword() throws Exception {
		await(registerAccount("alice", "secret1")::isFinishing);
		BoundActivity bound = Robolectric.buildActivity(BoundActivity.class,
				new Intent().putExtra("BA", "tra").putExtra("B", "phone")).setup().get();
		// Binds a new number to the account alice that was just registered.
		type(bound, "raldator_bound_acc_et", "13900139000");
		click(bound, "raldator_bound_code_btn");
		await(() -> server.smsCode("13900139000") != null);
		type(bound, "raldator_bound_code_et", server.smsCode("13900139000"));
		click(bound, "raldator_bound_btn");
		await(bound::isFinishing);

		MobileAccountActivity phone = Robolectric.buildActivity(MobileAccountActivity.class).setup().get();
		type(phone, "raldator_mobile_verify_number", "13900139000");
		click(phone, "raldator_mobile_verify_next");
		await(() -> view(phone, "raldator_mobile_login_rl").getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, view(phone, "raldator_mobile_login_pass_rl").getVisibility());
		type(phone, "raldator_mobile_login_pass_et", "secret1");
		click(phone, "raldator_mobile_login_btn");
		await(phone::isFinishing);
		// Password login sends the phone number as user, while the stored username is the bound
		// account alice.
		assertEquals("13900139000", server.last("/login.html").get("user"));
		assertEquals("success", shadowOf(phone).getResultIntent().getStringExtra("data"));
		assertEquals("alice", storedUser());
	}

	@Test
	public void badNumber_isRefusedBeforeAnyRequest() throws Exception {
		MobileAccountActivity phone = Robolectric.buildActivity(MobileAccountActivity.class).setup().get();
		// Input of only a space is stripped to an empty field.
		type(phone, "raldator_mobile_verify_number", " ");
		assertEquals("", text(view(phone, "raldator_mobile_verify_number")));
		// Ten digits and a number starting with 2 are both rejected locally with the same toast.
		type(phone, "raldator_mobile_verify_number", "1380013800");
		click(phone, "raldator_mobile_verify_next");
		assertEquals("手机号不合法", toast());
		type(phone, "raldator_mobile_verify_number", "23800138000");
		click(phone, "raldator_mobile_verify_next");
		assertEquals("手机号不合法", toast());
		// No verify request reached the server.
		assertNull(server.last("/verify.html"));
		assertFalse(phone.isFinishing());
	}
}
