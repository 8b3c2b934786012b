/*
 * Robolectric tests of the bind step that follows a login from the saved-account footprint. They
 * cover the dialog text chosen by the server's answer, binding a phone by SMS code, binding an ID
 * card, skipping the dialog, and the refusals on phone binding. footprintLogin prepares each case
 * and leaves the bind dialog open.
 */
package com.raldator.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** After a login with auth 2 the player binds a phone, with auth 1 an ID card. */
public class BindTest extends SdkTestBase {

	/** a stored account without a phone logs in from the login panel's footprint */
	private NewLoginActivity footprintLogin() throws Exception {
		await(registerAccount("alice", "secret1")::isFinishing);
		RaldatorProxy.exitLogin(game);
		NewLoginActivity login = loginPanel();
		click(login, "raldator_login_footprint_btn");
		// Waits until the latest dialog is the one that holds raldator_dialog2_tv.
		await(() -> ShadowDialog.getLatestDialog() != null
				&& dialogView(ShadowDialog.getLatestDialog(), "raldator_dialog2_tv") != null);
		return login;
	}

	private static View dialogView(Dialog dialog, String id) {
		// The dialog has its own window, so its views are looked up through that window and not
		// through the Activity.
		return dialog.getWindow().findViewById(Util.getIdByName(dialog.getContext(), "id", id));
	}

	@Test
	public void auth2_bindsAPhone() throws Exception {
		NewLoginActivity login = footprintLogin();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("为保障你的游戏数据安全，请尽快绑定一个手机账号，以免因刷机等原因导致游戏数据丢失！",
				text(dialogView(dialog, "raldator_dialog2_tv")));
		// The second button opens the bind screen; the first, used in the skip test, finishes the
		// login without binding.
		click(dialogView(dialog, "raldator_dialog2_btn2"));
		BoundActivity bound = started(login, BoundActivity.class);
		assertEquals("transparent", bound.getIntent().getStringExtra("BA"));
		assertEquals(View.VISIBLE, view(bound, "raldator_bound_phone_rl").getVisibility());
		type(bound, "raldator_bound_acc_et", "13900139000");
		click(bound, "raldator_bound_code_btn");
		// The SMS code is read back from the test server once the code request has reached it.
		await(() -> server.smsCode("13900139000") != null);
		assertEquals("1", server.last("/note.html").get("bind"));
		type(bound, "raldator_bound_code_et", server.smsCode("13900139000"));
		click(bound, "raldator_bound_btn");
		// Binding returns to the login panel. The panel then finishes with the login result, the
		// stored token and the userid sent in the bind request.
		returnResult(bound, login);
		assertEquals(Constants.RESULT_CODE_BIND, shadowOf(bound).getResultCode());
		assertEquals(RaldatorProxy.RESULT_CODE_LOGIN, shadowOf(login).getResultCode());
		Intent result = shadowOf(login).getResultIntent();
		assertEquals("success", result.getStringExtra("data"));
		assertEquals(UserInfo.getToken(ConfigUtil.ins(game)), result.getStringExtra("msg"));
		assertEquals(server.last("/bind.html").get("userid"), result.getStringExtra("userid"));
	}

	@Test
	public void auth1_bindsAnIdCardThenLogsIn() throws Exception {
		// realName makes the server's answer ask for an ID card, which changes both the dialog
		// text and the form shown.
		server.realName = true;
		NewLoginActivity login = footprintLogin();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("按照政府部门关于实名注册的要求，在您未绑定有效身份信息之前，帐号无法充值，敬请谅解。",
				text(dialogView(dialog, "raldator_dialog2_tv")));
		// Captured before binding, to check that the card step leaves the token unchanged.
		String token = UserInfo.getToken(ConfigUtil.ins(game));
		click(dialogView(dialog, "raldator_dialog2_btn2"));
		BoundActivity bound = started(login, BoundActivity.class);
		assertEquals(View.VISIBLE, view(bound, "raldator_bound_card_rl").getVisibility());
		assertEquals(View.GONE, view(bound, "raldator_bound_phone_rl").getVisibility());
		click(bound, "raldator_card_btn");
		// Empty fields are refused locally, and the toast shows at once.
		assertEquals("姓名或身份证号码不能为空", toast());
		type(bound, "raldator_card_name_et", "张三");
		type(bound, "raldator_card_c_et", "110101199001011234");
		click(bound, "raldator_card_btn");
		returnResult(bound, login);
		assertEquals("110101199001011234", server.last("/card.html").get("card"));
		assertEquals("success", shadowOf(login).getResultIntent().getStringExtra("data"));
		assertEquals(token, shadowOf(login).getResultIntent().getStringExtra("msg"));
	}

	@Test
	public void skippingTheBindDialogLogsIn() throws Exception {
		NewLoginActivity login = footprintLogin();
		click(dialogView(ShadowDialog.getLatestDialog(), "raldator_dialog2_btn1"));
		await(login::isFinishing);
		assertEquals("success", shadowOf(login).getResultIntent().getStringExtra("data"));
	}

	@Test
	public void phoneBinding_refusals() throws Exception {
		registerByPhone("13800138000");
		BoundActivity bound = Robolectric.buildActivity(BoundActivity.class,
				new Intent().putExtra("BA", "tra").putExtra("B", "phone")).setup().get();
		// A space typed into the number field is expected to be dropped.
		type(bound, "raldator_bound_acc_et", " ");
		assertEquals("", text(view(bound, "raldator_bound_acc_et")));
		type(bound, "raldator_bound_acc_et", "1380013");
		click(bound, "raldator_bound_code_btn");
		assertEquals("手机号不合法", toast());
		type(bound, "raldator_bound_acc_et", "13800138000");
		click(bound, "raldator_bound_code_btn");
		// The number registered at the start of this test is already bound, and only the server
		// can tell that.
		awaitToast("该手机号已绑定其他账号");
		type(bound, "raldator_bound_acc_et", "13900139000");
		type(bound, "raldator_bound_code_et", "123456");
		click(bound, "raldator_bound_btn");
		// A code the server did not issue is refused, and the screen stays open.
		awaitToast("验证码错误");
		assertFalse(bound.isFinishing());
	}
}
