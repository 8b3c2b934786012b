/*
 * Robolectric tests of the back key. On a screen showing its first form, back finishes the screen
 * at once; on a screen that has switched to a second form, back first returns to the first form.
 * assertLeft bundles the three checks a finished screen must pass.
 */
package com.raldator.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The back key steps back inside a screen, or leaves it with an "error" result. */
public class BackKeyTest extends SdkTestBase {

	private static void assertLeft(Activity activity, int resultCode) {
		assertTrue(activity.isFinishing());
		assertEquals(resultCode, shadowOf(activity).getResultCode());
		assertEquals("error", shadowOf(activity).getResultIntent().getStringExtra("data"));
	}

	@Test
	public void loginAndPayLeaveWithAnError() throws Exception {
		NewLoginActivity login = openLogin();
		back(login);
		assertLeft(login, RaldatorProxy.RESULT_CODE_LOGIN);
		// The first recorded event is expected to have code 0, and the one after the pay screen
		// below code 1.
		assertEquals(0, events.get(0).getCode());

		// startPay opens the login panel when no user is stored, so a phone registration comes
		// first to reach the pay screen.
		registerByPhone("13800138000");
		RaldatorProxy.startPay(game, "金币x60", "6", "order-1", "s1");
		PayActivity pay = started(game, PayActivity.class);
		back(pay);
		assertLeft(pay, RaldatorProxy.RESULT_CODE_PAY);
		assertEquals(1, events.get(1).getCode());

		BoundActivity bound = Robolectric.buildActivity(BoundActivity.class,
				new Intent().putExtra("BA", "tra").putExtra("B", "card")).setup().get();
		back(bound);
		assertLeft(bound, Constants.RESULT_CODE_BIND);
	}

	@Test
	public void formsStepBackBeforeLeaving() throws Exception {
		RaldatorAccountActivity account = Robolectric.buildActivity(RaldatorAccountActivity.class).setup().get();
		click(account, "raldator_account_login_reg");
		back(account);
		assertEquals(View.VISIBLE, view(account, "raldator_account_login_rl").getVisibility());
		assertFalse(account.isFinishing());
		back(account);
		assertLeft(account, Constants.RESULT_CODE_ACCOUNT);

		RaldatorAccountActivity fromPhone = Robolectric.buildActivity(RaldatorAccountActivity.class,
				new Intent().putExtra("MAA", "maa")).setup().get();
		// Started with the MAA extra, the screen leaves on the first back with the phone-register
		// result code.
		back(fromPhone);
		assertLeft(fromPhone, Constants.RESULT_CODE_MOBILE_REGISTER);

		MobileAccountActivity phone = Robolectric.buildActivity(MobileAccountActivity.class).setup().get();
		type(phone, "raldator_mobile_verify_number", "13800138000");
		click(phone, "raldator_mobile_verify_next");
		// The register form appears only after the number passes verification, so the test waits
		// for it.
		await(() -> view(phone, "raldator_mobile_reg_rl").getVisibility() == View.VISIBLE);
		back(phone);
		assertEquals(View.VISIBLE, view(phone, "raldator_mobile_verify_rl").getVisibility());
		assertFalse(phone.isFinishing());
		back(phone);
		assertLeft(phone, Constants.RESULT_CODE_MOBILE);
	}
}
