/*
 * Robolectric tests of the game-facing calls besides login and pay: exitLogin, the update dialog,
 * role upload, the welcome banner and notice window, and the account banner's slide.
 */
package com.raldator.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.raldator.sdk.app.util.AccountFloatingLayer;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.NoticeFloatingLayer;
import com.raldator.sdk.app.util.UserInfo;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the game calls on RaldatorProxy and RaldatorXF beside login and pay. */
public class GameApiTest extends SdkTestBase {

	@Test
	public void exitLogin_clearsTheStoredUser() throws Exception {
		registerByPhone("13800138000");
		RaldatorProxy.exitLogin(game);
		ConfigUtil cfg = ConfigUtil.ins(game);
		assertEquals("", UserInfo.getToken(cfg));
		assertEquals("", UserInfo.getUsername(cfg));
		assertEquals("", UserInfo.getUserid(cfg));
		RaldatorProxy.startPay(game, "金币x60", "6", "order-1", "s1");
		// With no stored user, startPay opens the login panel instead of the pay screen.
		started(game, NewLoginActivity.class);
	}

	@Test
	public void updateDialog_optionalAndForced() throws Exception {
		server.version = 124;
		Intent loginResult = shadowOf(registerByPhone("13800138000")).getResultIntent();
		// Server version 124 against the app's 1.2.3 gives an optional dialog whose positive
		// button opens the download page.
		RaldatorProxy.updateDialog(game, loginResult);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前版本：1.2.3，发现新版本：v124，是否更新？", shadowOf(dialog).getMessage().toString());
		assertNotNull(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		Intent download = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(server.baseUrl() + "/download.html", download.getDataString());

		// force "1" makes the dialog non-cancelable and hides its negative button.
		server.force = "1";
		RaldatorProxy.updateDialog(game, shadowOf(registerByPhone("13900139000")).getResultIntent());
		AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前版本：1.2.3，发现新版本：v124，是否更新？", shadowOf(forced).getMessage().toString());
		assertFalse(shadowOf(forced).isCancelable());
		assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

		server.version = 123;
		Intent current = shadowOf(registerByPhone("13700137000")).getResultIntent();
		// Captured after registration, so only updateDialog could replace the latest dialog. With
		// version 123 it must show none.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		RaldatorProxy.updateDialog(game, current);
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void uploadRole_reportsTheRoleSigned() throws Exception {
		registerByPhone("13800138000");
		RaldatorProxy.uploadRole(game, "s1", "剑客", "10", "0", "g1", "华东");
		// The role upload completes in the background, so the test waits for the request to
		// arrive.
		await(() -> server.last("/role.html") != null);
		Map<String, String> role = server.last("/role.html");
		assertEquals(UserInfo.getUserid(ConfigUtil.ins(game)), role.get("user"));
		assertEquals("剑客", role.get("role"));
		assertEquals("10", role.get("level"));
		// "user" is expected to carry the stored user id, not the account name.
		assertEquals("华东", role.get("area"));
	}

	@Test
	public void hintUserInfo_bannerAndNotice() throws Exception {
		server.notice = "<b>今晚维护</b>";
		registerByPhone("13800138000");
		openLogin();
		// openLogin starts the notice fetch, and hintUserInfo is called only after the notice has
		// arrived.
		await(() -> NoticeFloatingLayer.mNotice != null);
		RaldatorXF.hintUserInfo(game);
		// Runs the work posted to the main looper, so the banner and the notice window exist
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("13800138000，欢迎进入游戏！", text(view(game, "raldator_account_hint_tv")));
		View notice = windowView("raldator_notice_tv");
		// The HTML tags sent by the server are expected to be stripped from the displayed text.
		assertEquals("今晚维护", text(view(notice, "raldator_notice_tv")));
		// the window is as wide as the layout asks, not shrunk to its title
		assertTrue(notice.getWidth() >= 300 * notice.getResources().getDisplayMetrics().density);
		click(view(notice, "raldator_notice_btn"));
		// Tapping the close button removes the notice window.
		assertNull(windowView("raldator_notice_tv"));
	}

	@Test
	public void accountFloatingLayer_slidesInOnlyWithAStoredToken() throws Exception {
		new AccountFloatingLayer(game).show(game);
		// Advances the main looper by 600 ms. With no stored token, no banner window appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNull(windowView("raldator_account_hint_tv"));
		registerByPhone("13800138000");
		new AccountFloatingLayer(game).show(game);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		View banner = windowView("raldator_account_hint_tv");
		assertEquals("13800138000，欢迎进入游戏！", text(view(banner, "raldator_account_hint_tv")));
		// once it has slid out, the banner's window is removed
		await(() -> !banner.isAttachedToWindow());
	}
}
