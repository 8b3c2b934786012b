/*
 * Each link is clicked on a Robolectric activity, and the web view activity it starts is checked
 * for its title, a hidden view and the URL it loaded. The back control must then close that
 * activity, so one account screen can test several links in turn.
 */
package com.raldator.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Forgot password, terms and policy open the server's pages in the SDK's web view. */
public class WebPageTest extends SdkTestBase {

	private void assertPage(Activity from, String link, String title, String page) throws Exception {
		click(from, link);
		RaldatorWebViewActivity web = started(from, RaldatorWebViewActivity.class);
		assertEquals(title, text(view(web, "raldator_webview_title")));
		assertEquals(View.GONE, view(web, "raldator_webview_sw").getVisibility());
		// The expected URL is the test server's base URL plus the page path, such as base plus
		// /resetpass.html. Robolectric's WebView shadow records the last URL the view was asked to
		// load.
		assertEquals(server.baseUrl() + page, shadowOf((WebView) view(web, "raldator_webview_wv")).getLastLoadedUrl());
		click(web, "raldator_webview_back");
		assertTrue(web.isFinishing());
	}

	@Test
	public void forgotPasswordTermsAndPolicy() throws Exception {
		openLogin();
		// setup() runs the activity through create, start and resume, so its views exist before
		// click() is called.
		RaldatorAccountActivity account = Robolectric.buildActivity(RaldatorAccountActivity.class).setup().get();
		assertPage(account, "raldator_account_login_forget", "忘记密码", "/resetpass.html");
		MobileAccountActivity phone = Robolectric.buildActivity(MobileAccountActivity.class).setup().get();
		assertPage(phone, "raldator_mobile_reg_clause", "服务条款", "/service.html");
		assertPage(phone, "raldator_mobile_reg_policy", "隐私政策", "/policy.html");
		// The forgot-password link is on both screens, and both must reach the same
		// /resetpass.html page.
		assertPage(phone, "raldator_mobile_login_forget", "忘记密码", "/resetpass.html");
	}
}
