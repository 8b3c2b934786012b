/*
 * Exercises PayActivity, opened through RaldatorProxy.startPay with fixed arguments including
 * order id order-1, mostly after a phone registration has stored a token. Each test picks a
 * payment method, presses the pay button and follows the result: a server answer, a web page child
 * whose result returnResult hands back, or a status set on PayTask before each press. Outcomes are
 * checked through the toast text, the pay parameter last seen on /spay.html, the result code and
 * intent, and the EventBus event.
 */
package com.raldator.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.alipay.sdk.app.PayTask;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Pay by platform balance, WeChat web page or Alipay; binding first when auth is not 0. */
public class PayTest extends SdkTestBase {

	/**
	 * Needs a stored token; without one startPay opens the login screen instead, as the first test
	 * shows.
	 */
	private PayActivity startPay() throws Exception {
		RaldatorProxy.startPay(game, "金币x60", "6", "order-1", "s1");
		return started(game, PayActivity.class);
	}

	/**
	 * The resource id the ImageButton's drawable was created from tells the choose and deselect
	 * images apart.
	 */
	private int drawable(PayActivity pay, String id) {
		return shadowOf(((ImageButton) view(pay, id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void withoutToken_theGameLogsInFirst() throws Exception {
		// started fails unless the next activity the game started is NewLoginActivity.
		RaldatorProxy.startPay(game, "金币x60", "6", "order-1", "s1");
		started(game, NewLoginActivity.class);
	}

	@Test
	public void platformBalance_paysOnlyWhenTheServerSaysSo() throws Exception {
		registerByPhone("13800138000");
		PayActivity pay = startPay();
		assertTrue(text(view(pay, "raldator_pay_order")).contains("订单编号：order-1"));
		// Alipay is selected before any tap.
		assertEquals(Util.getIdByName(pay, "drawable", "raldator_choose"), drawable(pay, "raldator_pay_alipay_"));
		click(pay, "raldator_pay_yx");
		assertEquals(Util.getIdByName(pay, "drawable", "raldator_choose"), drawable(pay, "raldator_pay_yx_"));
		assertEquals(Util.getIdByName(pay, "drawable", "raldator_deselect"), drawable(pay, "raldator_pay_alipay_"));
		// The new account's balance is refused by the server, so the activity stays open for a
		// retry.
		click(pay, "raldator_pay_btn");
		awaitToast("平台币余额不足");
		assertFalse(pay.isFinishing());
		// Adds 10 to this player's balance on the server, after which the same button succeeds.
		server.credit(UserInfo.getUserid(ConfigUtil.ins(game)), 10);
		click(pay, "raldator_pay_btn");
		returnResult(pay, game);
		// The balance method is sent as pay=1.
		assertEquals("1", server.last("/spay.html").get("pay"));
		assertEquals(RaldatorProxy.RESULT_CODE_PAY, shadowOf(pay).getResultCode());
		assertEquals("success", shadowOf(pay).getResultIntent().getStringExtra("data"));
		// the pay result goes out on EventBus, code 1
		assertEquals(1, events.get(events.size() - 1).getCode());
		assertEquals(shadowOf(pay).getResultIntent(), events.get(events.size() - 1).getIntent());
	}

	@Test
	public void wechat_paysThroughTheWebPage() throws Exception {
		registerByPhone("13800138000");
		PayActivity pay = startPay();
		click(pay, "raldator_pay_wechat_");
		click(pay, "raldator_pay_btn");
		// The web page is started after the server answers, so the test waits until some activity
		// has been started.
		await(() -> shadowOf(pay).peekNextStartedActivity() != null);
		RaldatorWebViewActivity web = started(pay, RaldatorWebViewActivity.class);
		assertEquals("支付", text(view(web, "raldator_webview_title")));
		WebView webView = (WebView) view(web, "raldator_webview_wv");
		// The page URL is the server base with the order id as a query parameter.
		assertEquals(server.baseUrl() + "/wxpay.html?order=order-1", shadowOf(webView).getLastLoadedUrl());
		// Simulating navigation to pay_success.html makes the web activity finish with
		// RESULT_CODE_WEB_PAY, which PayActivity turns into its own pay result.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.baseUrl() + "/pay_success.html");
		returnResult(web, pay);
		assertEquals(Constants.RESULT_CODE_WEB_PAY, shadowOf(web).getResultCode());
		assertEquals(RaldatorProxy.RESULT_CODE_PAY, shadowOf(pay).getResultCode());
		assertEquals("success", shadowOf(pay).getResultIntent().getStringExtra("data"));
	}

	@Test
	public void alipay_eachStatusReachesItsCallback() throws Exception {
		registerByPhone("13800138000");
		PayActivity pay = startPay();
		// Each row pairs the status PayTask returns with the toast expected; the activity must
		// stay open through every failure because the same button is pressed again.
		String[][] answers = { { null, "支付错误:支付码支付失败" }, { "6001", "支付取消" }, { "8000", "支付处理中..." },
				{ "6002", "支付失败:网络连接错误" }, { "busy", "支付失败:支付结果解析错误" }, { "9000", "支付成功" } };
		for (String[] answer : answers) {
			PayTask.answer(answer[0]);
			click(pay, "raldator_pay_btn");
			awaitToast(answer[1]);
			// Every attempt records a new /spay.html request with pay=51.
			assertEquals("51", server.last("/spay.html").get("pay"));
		}
		await(pay::isFinishing);
		assertEquals("success", shadowOf(pay).getResultIntent().getStringExtra("data"));
	}

	@Test
	public void auth2_opensTheBindDialogInsteadOfPaying() throws Exception {
		// A name-and-password account is what makes the pay button show the bind dialog here.
		await(registerAccount("alice", "secret1")::isFinishing);
		PayActivity pay = startPay();
		click(pay, "raldator_pay_btn");
		// The dialog is built after a server answer, so the wait checks both that a dialog exists
		// and that it holds the bind button.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getWindow()
				.findViewById(Util.getIdByName(pay, "id", "raldator_dialog3_bind")) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("为保障你的游戏数据安全，请尽快绑定一个手机账号，以免因刷机等原因导致游戏数据丢失！",
				text(dialog.getWindow().findViewById(Util.getIdByName(pay, "id", "raldator_dialog3_tv"))));
		click(dialog.getWindow().findViewById(Util.getIdByName(pay, "id", "raldator_dialog3_bind")));
		BoundActivity bound = started(pay, BoundActivity.class);
		// The bind screen is told through extra B to bind a phone.
		assertEquals("phone", bound.getIntent().getStringExtra("B"));
		// Paying does not proceed while binding is pending.
		assertFalse(pay.isFinishing());
	}
}
