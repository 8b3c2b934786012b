/*
 * An Android screen that lets the stored user attach either a mobile number, confirmed by an SMS
 * code, or a name and ID card number to the account. onCreate picks the backdrop and which panel
 * to show from the intent extras "BA" and "B". Text watchers enable each submit button only while
 * both of its fields hold text. Each request goes through LoginAPI with a numeric flag, and
 * refresh dispatches the reply on that flag. Only a successful phone bind stores the user and
 * finishes with session fields; every other call to exit reports "error".
 */
package com.raldator.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.model.Account;
import com.raldator.sdk.app.util.AccountParse;
import com.raldator.sdk.app.util.ApiCrypter;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.MD5Util;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BoundActivity extends Activity implements Constants, Base {
	/**
	 * Application context, used for resource lookups by name and for toasts.
	 */
	private Context mContext;
	/**
	 * Config store, created in onCreate only if still null; it supplies the user id and holds the
	 * saved account list.
	 */
	private ConfigUtil cfg;
	private LoginAPI api = null;
	/**
	 * Rebuilt from an empty map by each request method, so it only ever holds the parameters of
	 * the latest request.
	 */
	private Map<String, String> input = null;
	private EditText raldator_bound_acc_et;
	private EditText raldator_bound_code_et;
	private Button raldator_bound_code_btn;
	private Button raldator_bound_btn;
	private ImageView raldator_bound_acc_close;
	private EditText raldator_card_name_et;
	private ImageView raldator_card_name_close;
	private EditText raldator_card_c_et;
	private ImageView raldator_card_c_close;
	private Button raldator_card_btn;
	private RelativeLayout raldator_bound_rl;
	private RelativeLayout raldator_bound_phone_rl;
	private RelativeLayout raldator_bound_card_rl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		// The layout and all view ids are resolved by name at runtime through Util.getIdByName
		// instead of generated R constants.
		setContentView(Util.getIdByName(mContext, "layout", "raldator_bound"));
		// init must run before initListener and before the watchers are attached, because both
		// dereference the view fields it fills.
		init();
		initListener();
		Intent intent = getIntent();
		// The launching intent must carry both the "BA" and "B" extras, since equals is called on
		// each returned value.
		if (intent.getStringExtra("BA").equals("transparent")) {
			// Fully transparent backdrop; the other branch uses black at alpha 0x99, about 60%
			// opaque.
			raldator_bound_rl.setBackgroundColor(Color.parseColor("#00000000"));
		} else {
			raldator_bound_rl.setBackgroundColor(Color.parseColor("#99000000"));
		}
		// Only the value "card" shows the ID panel; any other value shows the phone panel.
		if (intent.getStringExtra("B").equals("card")) {
			raldator_bound_phone_rl.setVisibility(View.GONE);
			raldator_bound_card_rl.setVisibility(View.VISIBLE);
		} else {
			raldator_bound_phone_rl.setVisibility(View.VISIBLE);
			raldator_bound_card_rl.setVisibility(View.GONE);
		}
		api = new LoginAPI();
		if (cfg == null) {
			cfg = ConfigUtil.ins(this);
		}
		raldator_bound_acc_et.addTextChangedListener(mWatcherMobile);
		raldator_bound_code_et.addTextChangedListener(mWatcherCode);
		// One watcher serves both card fields because it rereads both views instead of using the
		// changed text.
		raldator_card_name_et.addTextChangedListener(mWatcherCard);
		raldator_card_c_et.addTextChangedListener(mWatcherCard);
	}

	private void init() {
		raldator_bound_rl = (RelativeLayout) findViewById(Util.getIdByName(
				mContext, "id", "raldator_bound_rl"));
		raldator_bound_phone_rl = (RelativeLayout) findViewById(Util
				.getIdByName(mContext, "id", "raldator_bound_phone_rl"));
		raldator_bound_btn = (Button) findViewById(Util.getIdByName(mContext,
				"id", "raldator_bound_btn"));
		raldator_bound_code_btn = (Button) findViewById(Util.getIdByName(
				mContext, "id", "raldator_bound_code_btn"));
		raldator_bound_code_et = (EditText) findViewById(Util.getIdByName(
				mContext, "id", "raldator_bound_code_et"));
		raldator_bound_acc_et = (EditText) findViewById(Util.getIdByName(mContext,
				"id", "raldator_bound_acc_et"));
		raldator_bound_acc_close = (ImageView) findViewById(Util.getIdByName(
				mContext, "id", "raldator_bound_acc_close"));
		raldator_bound_card_rl = (RelativeLayout) findViewById(Util
				.getIdByName(mContext, "id", "raldator_bound_card_rl"));
		raldator_card_name_et = (EditText) findViewById(Util.getIdByName(
				mContext, "id", "raldator_card_name_et"));
		raldator_card_name_close = (ImageView) findViewById(Util.getIdByName(
				mContext, "id", "raldator_card_name_close"));
		raldator_card_c_et = (EditText) findViewById(Util.getIdByName(mContext,
				"id", "raldator_card_c_et"));
		raldator_card_c_close = (ImageView) findViewById(Util.getIdByName(
				mContext, "id", "raldator_card_c_close"));
		raldator_card_btn = (Button) findViewById(Util.getIdByName(mContext, "id",
				"raldator_card_btn"));
	}

	private void initListener() {
		// Both panel back buttons, like the hardware back key, close the screen with an "error"
		// result.
		findViewById(Util.getIdByName(mContext, "id", "raldator_bound_back"))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						exit("error", null, null, null, null, 0, null, null,
								null);
					}
				});
		raldator_bound_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getBind();
			}
		});
		raldator_bound_code_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getNote();
			}
		});
		// Clearing the text re-fires mWatcherMobile, which then hides this icon and disables the
		// bind button.
		raldator_bound_acc_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				raldator_bound_acc_et.setText("");
			}
		});
		findViewById(Util.getIdByName(mContext, "id", "raldator_card_back"))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						exit("error", null, null, null, null, 0, null, null,
								null);
					}
				});
		raldator_card_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getCard();
			}
		});
		raldator_card_name_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				raldator_card_name_et.setText("");
			}
		});
		raldator_card_c_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				raldator_card_c_et.setText("");
			}
		});
	}

	private void exit(String state, String userid, String token, String time,
			String sign, int version, String download, String edition,
			String force) {
		// Stopping the countdown first keeps it from ticking against the button after finish.
		stopTimer();
		Intent intent = new Intent();
		// Only "success" fills the session extras; version is stored as an int extra, the rest as
		// strings.
		if (state.equals("success")) {
			intent.putExtra("data", "success");
			intent.putExtra("userid", userid);
			intent.putExtra("msg", token);
			intent.putExtra("time", time);
			intent.putExtra("sign", sign);
			intent.putExtra("edition", edition);
			intent.putExtra("download", download);
			intent.putExtra("version", version);
			intent.putExtra("force", force);
		} else {
			intent.putExtra("data", "error");
		}
		// The result code is RESULT_CODE_BIND (44) for every outcome, so the caller must read the
		// "data" extra to tell success from error.
		setResult(RESULT_CODE_BIND, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here and returns true, so the screen never closes without
		// setting a result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit("error", null, null, null, null, 0, null, null, null);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Left empty so the default back behaviour cannot finish the screen without a result.
	 */
	public void onBackPressed() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a running countdown so no tick touches the button after the screen is gone.
		stopTimer();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private Map<String, String> getBaseMap() {
		return new HashMap<String, String>();
	}

	private TextWatcher mWatcherMobile = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Emptiness is tested on the raw text, spaces included, while the code field is
			// trimmed.
			String mobile = s.toString();
			String code = raldator_bound_code_et.getText().toString().trim();
			if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(code)) {
				raldator_bound_btn.setEnabled(true);
			} else {
				raldator_bound_btn.setEnabled(false);
			}
			if (mobile != null && mobile.length() > 0) {
				raldator_bound_acc_close.setVisibility(View.VISIBLE);
			} else {
				raldator_bound_acc_close.setVisibility(View.GONE);
			}
			// Nothing to format once the field is empty; the button and icon states are already
			// set above.
			if (s == null || s.length() == 0)
				return;
			// Format the number as "xxx xxxx xxxx", keeping the cursor in place
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < s.length(); i++) {
				// Spaces are dropped except at indexes 3 and 8. After each append, reaching length
				// 4 or 9 without a trailing space inserts one before the last char. Example:
				// typing "1381" gives "138" and then "1381", which becomes "138 1".
				if (i != 3 && i != 8 && s.charAt(i) == ' ') {
					continue;
				} else {
					sb.append(s.charAt(i));
					if ((sb.length() == 4 || sb.length() == 9)
							&& sb.charAt(sb.length() - 1) != ' ') {
						sb.insert(sb.length() - 1, ' ');
					}
				}
			}
			// The equality check also ends recursion: setText re-fires this watcher, and on the
			// second pass the text already matches.
			if (!sb.toString().equals(s.toString())) {
				// The cursor goes just past the changed char. If the new text has a space there,
				// it skips forward over it on insertion (before 0) or back on deletion. Example:
				// typing at start 3 with before 0 lands on the space, so index goes 4 to 5, after
				// "138 1".
				int index = start + 1;
				if (start < sb.length() && sb.charAt(start) == ' ') {
					if (before == 0) {
						index++;
					} else {
						index--;
					}
				} else {
					if (before == 1) {
						index--;
					}
				}
				raldator_bound_acc_et.setText(sb.toString());
				// Clamped so the cursor never goes past the end of the reformatted text.
				raldator_bound_acc_et.setSelection(Math.min(index, sb.length()));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	private TextWatcher mWatcherCode = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Mirror of the phone watcher: the bind button needs both the code and the trimmed
			// mobile to be non-empty.
			String code = s.toString();
			String mobile = raldator_bound_acc_et.getText().toString().trim();
			if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(mobile)) {
				raldator_bound_btn.setEnabled(true);
			} else {
				raldator_bound_btn.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	private TextWatcher mWatcherCard = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Both fields are read from the views, not from s, so a change in either one
			// re-evaluates the button and both close icons.
			String name = raldator_card_name_et.getText().toString().trim();
			String card = raldator_card_c_et.getText().toString().trim();
			if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(card)) {
				raldator_card_btn.setEnabled(true);
			} else {
				raldator_card_btn.setEnabled(false);
			}
			// Trimmed text is tested, so a field holding only whitespace keeps its close icon
			// hidden.
			if (name != null && name.length() > 0) {
				raldator_card_name_close.setVisibility(View.VISIBLE);
			} else {
				raldator_card_name_close.setVisibility(View.GONE);
			}
			if (card != null && card.length() > 0) {
				raldator_card_c_close.setVisibility(View.VISIBLE);
			} else {
				raldator_card_c_close.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * Seconds still to show on the code button; counted down once per tick.
	 */
	private int progress;
	private CountDownTimer mTimer;

	private void startTimer() {
		// Making the button unclickable blocks repeat SMS requests until stopTimer restores it.
		raldator_bound_code_btn.setClickable(false);
		progress = 60;
		// The first tick fires at once and shows 60. The tick that shows 1 leaves progress at 0,
		// and the next tick calls stopTimer. The 62-second span leaves room for all of these
		// ticks, so onFinish has nothing to do.
		mTimer = new CountDownTimer(62000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				if (progress > 0) {
					raldator_bound_code_btn.setText(String.valueOf(progress));
					progress--;
				} else {
					stopTimer();
				}
			}

			@Override
			public void onFinish() {
			}
		};
		mTimer.start();
	}

	private void stopTimer() {
		// Also reached from exit and onDestroy when no countdown is running, hence the null check
		// before cancel.
		raldator_bound_code_btn.setClickable(true);
		raldator_bound_code_btn.setText("获取验证码");
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	private void getNote() {
		// Spaces added by the mobile formatter are stripped before validation and sending.
		String mobile = raldator_bound_acc_et.getText().toString().trim()
				.replace(" ", "");
		if (!Util.checkMobile(mobile)) {
			ToastView.toastInfo(mContext, "手机号不合法");
			return;
		}
		String time = Util.getTimeMillis();
		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("mobile", mobile);
		input.put("time", time);
		// The sign is the MD5 of game, mobile, time and key concatenated in this fixed order.
		input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + mobile + time
				+ RaldatorProxy.mkey));
		input.put("bind", "1");
		// Flag 713 routes the reply to the SMS branch of refresh.
		api.note(input, this, 713, this);
	}

	private void getBind() {
		String mobile = raldator_bound_acc_et.getText().toString().trim()
				.replace(" ", "");
		String code = raldator_bound_code_et.getText().toString().trim();
		if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(code)) {
			ToastView.toastInfo(mContext, "手机号或验证码不能为空");
			return;
		}
		if (!Util.checkMobile(mobile)) {
			ToastView.toastInfo(mContext, "手机号不合法");
			return;
		}
		// The user id comes from the stored config, not from this screen.
		String userid = UserInfo.getUserid(cfg);
		String time = Util.getTimeMillis();
		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("userid", userid);
		input.put("mobile", mobile);
		input.put("code", code);
		input.put("time", time);
		// When a device id exists, it is wrapped in JSON with the same time and encrypted. The
		// cipher arguments are MD5 of the key and 16 characters taken from positions 8 to 23 of
		// the game's MD5 hex. If encryption throws, the device parameter is simply left out.
		String device = Util.getUUID(BoundActivity.this);
		if (!TextUtils.isEmpty(device)) {
			try {
				JSONObject jso = new JSONObject();
				jso.put("device", device);
				jso.put("time", time);
				String deviceText = ApiCrypter.encrypt(jso.toString(),
						MD5Util.MD5(RaldatorProxy.mkey), MD5Util
								.MD5(RaldatorProxy.mgame).substring(8, 24));
				input.put("device", deviceText);
			} catch (Exception e) {
			}
		}
		// The plain device value is hashed, not the encrypted one; a null device enters the string
		// as the text "null".
		input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + userid + mobile
				+ code + time + device + RaldatorProxy.mkey));
		// Flag 714 routes the reply to the phone bind branch of refresh.
		api.bind(input, this, 714, this);
	}

	private void getCard() {
		String name = raldator_card_name_et.getText().toString().trim();
		String card = raldator_card_c_et.getText().toString().trim();
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(card)) {
			ToastView.toastInfo(mContext, "姓名或身份证号码不能为空");
			return;
		}
		String userid = UserInfo.getUserid(cfg);
		String time = Util.getTimeMillis();
		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("userid", userid);
		input.put("name", name);
		input.put("card", card);
		input.put("time", time);
		// The sign covers game, user id, name, card, time and key in this order.
		input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + userid + name + card
				+ time + RaldatorProxy.mkey));
		// Flag 715 routes the reply to the card bind branch of refresh.
		api.card(input, this, 715, this);
	}

	@Override
	public void refresh(Object... param) {
		// param[0] is the request flag and param[1] the response body; replies whose body is not a
		// String are ignored.
		int flag = (Integer) param[0];
		switch (flag) {
		case 713:
			if (param.length > 0 && param[1] != null
					&& param[1] instanceof String) {
				String jsondata = param[1].toString();
				try {
					JSONObject jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					// The countdown starts only after the server reports success, so a failed send
					// leaves the button usable.
					if (code.equals("success")) {
						startTimer();
						ToastView.toastInfo(mContext, "短信验证码已发送，请注意查收短信");
					} else {
						String msg = jso.getString("msg");
						ToastView.toastInfo(mContext, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastView.toastInfo(mContext, "发送失败");
				}
			}
			break;
		case 714:
			if (param.length > 0 && param[1] != null
					&& param[1] instanceof String) {
				String jsondata = param[1].toString();
				try {
					JSONObject jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					if (code.equals("success")) {
						ToastView.toastInfo(mContext, "绑定成功");
						// Every field below is read with a strict getter, so any missing key
						// throws and lands in the catch.
						String userid = jso.getString("userid");
						String token = jso.getString("msg");
						String time = jso.getString("time");
						String sign = jso.getString("sign");
						int version = jso.getInt("version");
						String download = jso.getString("download");
						String edition = jso.getString("edition");
						String force = jso.getString("force");
						String user = jso.getString("user");
						// The current user is saved first, then merged into the saved account
						// list, before the session fields are returned.
						UserInfo.setUserInfo(cfg, user, token, userid);
						saveAccount(user, token, userid);
						exit("success", userid, token, time, sign, version,
								download, edition, force);
					} else {
						String msg = jso.getString("msg");
						ToastView.toastInfo(mContext, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastView.toastInfo(mContext, "绑定失败");
				}
			}
			break;
		case 715:
			if (param.length > 0 && param[1] != null
					&& param[1] instanceof String) {
				String jsondata = param[1].toString();
				try {
					JSONObject jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					if (code.equals("success")) {
						ToastView.toastInfo(mContext, "绑定成功");
						// A successful card bind closes with "error" data, so the caller receives
						// no session fields from this path.
						exit("error", null, null, null, null, 0, null, null,
								null);
					} else {
						String msg = jso.getString("msg");
						ToastView.toastInfo(mContext, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastView.toastInfo(mContext, "绑定失败");
				}
			}
			break;
		// ERROR (10001, from Base) marks a request that failed at the network level.
		case ERROR:
			ToastView.toastInfo(mContext, "网络中断,请检查网络！");
			break;
		default:
			break;
		}
	}

	private void saveAccount(String userName, String token, String userid) {
		// An empty user name is never added to the saved list.
		if (TextUtils.isEmpty(userName)) {
			return;
		}
		// The stored string is parsed, any entry with the same name is removed, and the user is
		// appended. This moves the user to the end: saving b into [a, b, c] gives [a, c, b]. Only
		// the first match is removed.
		String account = UserInfo.getAccount(cfg);
		if (!TextUtils.isEmpty(account)) {
			int pos = -1;
			ArrayList<Account> list = AccountParse.stringToList(account);
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getAccount().equals(userName)) {
					pos = i;
					break;
				}
			}
			if (pos != -1) {
				list.remove(pos);
			}
			list.add(new Account(token, userName, userid));
			UserInfo.setAccount(cfg, AccountParse.listToString(list));
		} else {
			// Without a stored list, a new one holding just this user is written.
			ArrayList<Account> list = new ArrayList<Account>();
			list.add(new Account(token, userName, userid));
			UserInfo.setAccount(cfg, AccountParse.listToString(list));
		}
	}
}
