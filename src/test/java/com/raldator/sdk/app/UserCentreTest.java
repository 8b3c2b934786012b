/*
 * Tests the floating ball that RaldatorXF adds to the window manager, and GiftBagActivity, which
 * tapping it opens. Balls are found among the window manager's views by their drawable;
 * openUserCentre stores a phone account, logs in, shows the ball, taps it and waits for the
 * slide-in and the gift list. The tests then walk the gift-code dialog, the service and share
 * tabs, and the web user centre, whose switch-account button clears the stored token and reports
 * back through the result code and an EventBus event.
 */
package com.raldator.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating ball opens the user centre: gift packs, service, share, switch account. */
public class UserCentreTest extends SdkTestBase {

	/**
	 * Keeps only window views that are ImageViews drawn from raldator_xf, so banners and notices
	 * are skipped.
	 */
	private List<View> balls() {
		ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		List<View> balls = new ArrayList<View>();
		for (View view : windows.getViews()) {
			if (view instanceof ImageView && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()
					== Util.getIdByName(game, "drawable", "raldator_xf")) {
				balls.add(view);
			}
		}
		return balls;
	}

	/** the logged-in player taps the ball; the user centre slides in and loads the gift packs */
	private GiftBagActivity openUserCentre() throws Exception {
		registerByPhone("13800138000");
		openLogin();
		// The idle lets anything onCreate posted run before the balls are looked up.
		RaldatorXF.onCreate(game, 0.5f);
		shadowOf(Looper.getMainLooper()).idle();
		click(balls().get(0));
		GiftBagActivity gift = started(game, GiftBagActivity.class);
		// Advances the clock 400 ms, past the slide-in, before waiting for the gift list from the
		// server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		await(() -> ((ViewGroup) view(gift, "raldator_gb_ll")).getChildCount() > 0);
		return gift;
	}

	@Test
	public void floatingBall_oneBallOpensTheUserCentre() throws Exception {
		RaldatorXF.onCreate(game, 0.5f);
		// A second onCreate must not add a second ball.
		RaldatorXF.onCreate(game, 0.5f);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, balls().size());
		click(balls().get(0));
		ShadowActivity.IntentForResult opened = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(GiftBagActivity.class.getName(), opened.intent.getComponent().getClassName());
		// The user centre is started for a result with the switch-account request code, which is
		// how its result reaches the game.
		assertEquals(RaldatorXF.REQUEST_CODE_SWITCH_ACCOUNT, opened.requestCode);
		// onDestroy removes the ball from the window manager.
		RaldatorXF.onDestroy();
		assertEquals(0, balls().size());
	}

	@Test
	public void giftPacks_getAndCopyTheCode() throws Exception {
		GiftBagActivity gift = openUserCentre();
		ViewGroup list = (ViewGroup) view(gift, "raldator_gb_ll");
		// The server answers with two packs, so the empty hint stays hidden.
		assertEquals(2, list.getChildCount());
		assertEquals(View.GONE, view(gift, "raldator_gb_hint_tv").getVisibility());
		assertEquals("新手礼包", text(view(list.getChildAt(0), "raldator_gb_item_title")));
		click(view(list.getChildAt(0), "raldator_gb_item_get"));
		// The code dialog's views join the activity's tree only after the server answers.
		await(() -> view(gift, "raldator_gb_dia_number") != null);
		String number = text(view(gift, "raldator_gb_dia_number"));
		// The gift request carries the stored phone username as user.
		assertEquals("13800138000", server.last("/gift.html").get("user"));
		// The code is made only of digits and capital letters.
		assertTrue(number.matches("[0-9A-Z]+"));
		click(gift, "raldator_gb_dia_copy");
		assertEquals("兑换码已复制", toast());
		ClipboardManager clipboard = (ClipboardManager) gift.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(number, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// back closes the code dialog first, then slides the user centre out
		back(gift);
		// The dialog's views have left the activity's tree, but the activity stays.
		assertEquals(null, view(gift, "raldator_gb_dia_number"));
		assertFalse(gift.isFinishing());
		back(gift);
		// The activity finishes only once the slide-out time has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(gift.isFinishing());
	}

	@Test
	public void tabs_serviceShareAndSwitchAccount() throws Exception {
		GiftBagActivity gift = openUserCentre();
		click(gift, "raldator_attent_ll");
		assertEquals(View.VISIBLE, view(gift, "raldator_menu_2_ll").getVisibility());
		// The name and QQ come from BaseAPI.NAME, loaded with the global config at login.
		assertEquals("游戏助手", text(view(gift, "raldator_menu_2_tv")));
		click(gift, "raldator_ser_ll");
		assertEquals(View.VISIBLE, view(gift, "raldator_menu_4_ll").getVisibility());
		assertEquals("客服QQ：800800800", text(view(gift, "raldator_menu_4_qq")));
		click(gift, "raldator_contact_inform_ll");
		Intent dial = shadowOf(gift).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent carries the service phone number.
		assertEquals("tel:4008008000", dial.getDataString());
		click(gift, "raldator_share_ll");
		Intent share = shadowOf(gift).getNextStartedActivity();
		// The share link is the server's sign page with the game id and a sign parameter.
		assertTrue(share.getDataString().startsWith(server.baseUrl() + "/login/sign.html?game=1001&sign="));

		// the user centre web page; its "switch account" logs the player out
		click(gift, "raldator_sa_ll");
		RaldatorWebViewActivity web = started(gift, RaldatorWebViewActivity.class);
		assertEquals("用户中心", text(view(web, "raldator_webview_title")));
		// The switch button shows only on the user centre page.
		assertEquals(View.VISIBLE, view(web, "raldator_webview_sw").getVisibility());
		click(web, "raldator_webview_sw");
		returnResult(web, gift);
		// The page returns 1000, which GiftBagActivity turns into RESULT_CODE_SWITCH_ACCOUNT
		// before finishing.
		assertEquals(1000, shadowOf(web).getResultCode());
		assertTrue(gift.isFinishing());
		assertEquals(RaldatorXF.RESULT_CODE_SWITCH_ACCOUNT, shadowOf(gift).getResultCode());
		// Switching clears the stored token to an empty string.
		assertEquals("", UserInfo.getToken(ConfigUtil.ins(game)));
		// switching account goes out on EventBus, code 2
		assertEquals(2, events.get(events.size() - 1).getCode());
	}
}
