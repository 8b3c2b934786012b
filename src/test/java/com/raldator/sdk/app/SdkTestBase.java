package com.raldator.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.raldator.sdk.app.api.BaseAPI;
import com.raldator.sdk.app.model.MessageEvent;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.NoticeFloatingLayer;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;
import com.raldator.sdk.server.StandInServer;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

/**
 * A plain Activity plays the game; the stand-in server runs in-process and the SDK reaches it
 * through the JVM's proxy setting, as a tester's run does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	static final String GAME = "1001";
	static final String KEY = "game-key-1001";

	protected StandInServer server;
	protected Activity game;
	protected final List<MessageEvent> events = new ArrayList<MessageEvent>();

	@Before
	public void startGame() throws Exception {
		// the SDK's statics live for the process; each test is a fresh process here
		set(ConfigUtil.class, "mConfig", null);
		set(RaldatorProxy.class, "cfg", null);
		set(RaldatorProxy.class, "client", null);
		set(BaseAPI.class, "client", null);
		set(RaldatorXF.class, "mContext", null);
		BaseAPI.API_URL = null;
		BaseAPI.NAME = null;
		NoticeFloatingLayer.mNotice = null;
		set(ToastView.class, "mTime", 0L);
		server = new StandInServer(GAME, KEY).start(0);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.port()));
		HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.tls().getSocketFactory());
		RaldatorProxy.init(GAME, KEY);
		game = Robolectric.buildActivity(Activity.class).setup().get();
		EventBus.getDefault().register(this);
	}

	@After
	public void stopGame() throws Exception {
		EventBus.getDefault().unregister(this);
		Crouton.cancelAllCroutons();
		server.stop();
	}

	@Subscribe
	public void onEvent(MessageEvent event) {
		events.add(event);
	}

	static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** idles the main looper until the condition holds: requests answer on it from another thread */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** the next activity that {@code from} started, checked and built from its intent */
	static <T extends Activity> T started(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** waits for the child to finish and hands its result to the activity that started it */
	static void returnResult(Activity child, Activity parent) throws InterruptedException {
		await(child::isFinishing);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	static View view(Activity activity, String id) {
		return activity.findViewById(Util.getIdByName(activity, "id", id));
	}

	static View view(View root, String id) {
		return root.findViewById(Util.getIdByName(root.getContext(), "id", id));
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** a player's tap; players tap slower than ToastView's two-second throttle */
	static void click(View view) throws Exception {
		set(ToastView.class, "mTime", 0L);
		assertTrue(view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity activity, String id) throws Exception {
		click(view(activity, id));
	}

	static void type(Activity activity, String id, String text) {
		((TextView) view(activity, id)).setText(text);
	}

	static void back(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : text(view(toast.getView(), "raldator_toast_tv"));
	}

	static void awaitToast(String expected) throws InterruptedException {
		await(() -> expected.equals(toast()));
	}

	/** the game opens the login screen; it loads the global config, then tries the stored token */
	NewLoginActivity openLogin() throws InterruptedException {
		RaldatorProxy.startLogin(game);
		NewLoginActivity login = started(game, NewLoginActivity.class);
		await(() -> BaseAPI.API_URL != null);
		return login;
	}

	/** the login screen once it has shown its panel (menu or saved accounts) instead of logging in */
	NewLoginActivity loginPanel() throws InterruptedException {
		NewLoginActivity login = openLogin();
		await(() -> view(login, "raldator_login_fl").getVisibility() == View.VISIBLE);
		return login;
	}

	/** a new player registers by phone number through the SDK's phone screen, and is stored */
	MobileAccountActivity registerByPhone(String mobile) throws Exception {
		MobileAccountActivity phone = Robolectric.buildActivity(MobileAccountActivity.class).setup().get();
		type(phone, "raldator_mobile_verify_number", mobile);
		click(phone, "raldator_mobile_verify_next");
		await(() -> server.smsCode(mobile) != null);
		type(phone, "raldator_mobile_reg_et", server.smsCode(mobile));
		click(phone, "raldator_mobile_reg_btn");
		await(phone::isFinishing);
		return phone;
	}

	/** a new player registers an account (name and password) through the SDK's account screen */
	RaldatorAccountActivity registerAccount(String name, String pass) throws Exception {
		RaldatorAccountActivity account = Robolectric.buildActivity(RaldatorAccountActivity.class).setup().get();
		click(account, "raldator_account_login_reg");
		type(account, "raldator_account_reg_acc", name);
		type(account, "raldator_account_reg_pass1", pass);
		type(account, "raldator_account_reg_pass2", pass);
		click(account, "raldator_account_reg_btn");
		return account;
	}

	/** the view that the SDK added to the window manager (banner, notice, floating ball) holding that id */
	static View windowView(String id) {
		ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
		for (View root : windows.getViews()) {
			if (root.getId() == Util.getIdByName(root.getContext(), "id", id) || view(root, id) != null) {
				return root;
			}
		}
		return null;
	}

	String storedUser() {
		return UserInfo.getUsername(ConfigUtil.ins(game));
	}
}
