/*
 * Drives a three-panel phone sign-in flow inside one activity. The user enters a number, getVerify
 * asks the server about it, and refresh switches to a register panel (SMS code) or a login panel
 * (password or SMS code) based on the reply. Each request builds a fresh input map signed with an
 * MD5 over game, fields, time and key, and each reply comes back through refresh keyed by its
 * request code. VIEW, loginMode and isCode carry panel and mode state between listeners, and two
 * countdown timers lock the resend buttons. A successful login stores the account and hands the
 * session back through exit.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldator.sdk.app.api.BaseAPI;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.model.Account;
import com.raldator.sdk.app.util.AccountParse;
import com.raldator.sdk.app.util.ApiCrypter;
import com.raldator.sdk.app.util.ChannelUtil;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.MD5Util;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MobileAccountActivity extends Activity implements Constants,
		Base {

	/**
	 * Panel values are 1 phone entry, 2 register and 3 login; onKeyDown and the back buttons read
	 * it to decide whether back leaves the activity or returns to panel 1.
	 */
	private int VIEW = 1; //当前界面
	private Context mContext; // sdk 上下文
	/**
	 * Mirrors the terms radio button and starts true; the register button is enabled only while
	 * this is true and a code has been entered.
	 */
	private boolean isChecked = true; //单选框
	/**
	 * Set to 1 by the code tab or a "code" verify reply, and to 2 by the password tab; the login
	 * button and the focus handling both branch on it.
	 */
	private int loginMode = 2; //当前登陆模式1为验证码 2位密码
	/**
	 * Kept only for the "about to log in" labels; requests and signs use mobile.
	 */
	private String mobile_; //加了空格的手机号
	private String mobile;//去掉空格的手机号
	/**
	 * Set only by a "code" verify reply and cleared by exitLoginView; while true the password tab
	 * refuses to open.
	 */
	private boolean isCode = false;//账号未设置密码，只能验证码登录

	/**
	 * Config store handed to UserInfo when the session and the account list are saved.
	 */
	private ConfigUtil cfg;
	
	private LoginAPI api = null;
	/**
	 * Reassigned by every request builder, so it holds only the fields of the most recent request.
	 */
	private Map<String, String> input = null;

	/**
	 * Request codes passed to LoginAPI and returned as param[0] to refresh, which routes each
	 * reply by them.
	 */
	private static final int PASS_LOGIN_REQUEST = 201;
	private static final int LOGIN_NOTE_REQUEST = 202;
	private static final int REG_NOTE_REQUEST = 203;
	private static final int VERIFY_REQUEST = 204;
	private static final int MOBILE_REQUEST = 205;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layouts, views and drawables are all looked up by name through Util.getIdByName with
		// this context.
		mContext = this.getApplicationContext();
		setContentView(Util.getIdByName(mContext, "layout", "raldator_mobile"));

		// init must run before initListener and the watcher registrations below, since both
		// dereference the view fields it fills.
		init();
		initListener();

		api = new LoginAPI();
		if (cfg == null) {
			cfg = ConfigUtil.ins(this);
		}

		// Panel 1 is shown first, matching the initial VIEW of 1.
		raldator_mobile_verify_rl.setVisibility(View.VISIBLE);
		raldator_mobile_verify_number.addTextChangedListener(mWatcherMobile);
		raldator_mobile_reg_et.addTextChangedListener(mWatcherRegCode);
		// Both login fields share one watcher, so the login button follows whichever of the two
		// fields was edited last.
		raldator_mobile_login_code_et.addTextChangedListener(mWatcherLogin);
		raldator_mobile_login_pass_et.addTextChangedListener(mWatcherLogin);

	}

	// 初始化控件
	private RelativeLayout raldator_mobile_verify_rl;
	private EditText raldator_mobile_verify_number;
	private ImageView raldator_mobile_verify_close;
	private Button raldator_mobile_verify_next;

	private RelativeLayout raldator_mobile_reg_rl;
	private RadioButton raldator_mobile_reg_rb;
	private Button raldator_mobile_reg_btn;
	private EditText raldator_mobile_reg_et;
	private TextView raldator_mobile_reg_tv;
	private Button raldator_mobile_reg_code;

	private RelativeLayout raldator_mobile_login_rl;
	private TextView raldator_mobile_login_tv;
	private Button raldator_mobile_login_btn_code;
	private Button raldator_mobile_login_btn_pass;
	private RelativeLayout raldator_mobile_login_code_rl;
	private RelativeLayout raldator_mobile_login_pass_rl;
	private EditText raldator_mobile_login_code_et;
	private EditText raldator_mobile_login_pass_et;
	private ImageView raldator_mobile_login_close;
	private Button raldator_mobile_login_btn;
	private Button raldator_mobile_login_code_btn;

	/**
	 * Binds the view fields of all three panels by resource name; it only finds views, and panel
	 * visibility is set elsewhere.
	 */
	private void init() {
		// 第一步获取验证码界面
		raldator_mobile_verify_rl = (RelativeLayout) findViewById(Util
				.getIdByName(mContext, "id", "raldator_mobile_verify_rl"));
		raldator_mobile_verify_next = (Button) findViewById(Util
				.getIdByName(mContext, "id", "raldator_mobile_verify_next"));
		raldator_mobile_verify_number = (EditText) findViewById(Util.getIdByName(
				mContext, "id", "raldator_mobile_verify_number"));
		raldator_mobile_verify_close = (ImageView) findViewById(Util
				.getIdByName(mContext, "id", "raldator_mobile_verify_close"));
		// 注册界面
		raldator_mobile_reg_rl = (RelativeLayout) findViewById(Util
				.getIdByName(mContext, "id", "raldator_mobile_reg_rl"));
		raldator_mobile_reg_rb = (RadioButton) findViewById(Util.getIdByName(
				mContext, "id", "raldator_mobile_reg_rb"));
		raldator_mobile_reg_btn = (Button) findViewById(Util
				.getIdByName(mContext, "id", "raldator_mobile_reg_btn"));
		raldator_mobile_reg_et = (EditText) findViewById(Util.getIdByName(mContext,
				"id", "raldator_mobile_reg_et"));
		raldator_mobile_reg_tv = (TextView) findViewById(Util.getIdByName(mContext,
				"id", "raldator_mobile_reg_tv"));
		raldator_mobile_reg_code = (Button) findViewById(Util
				.getIdByName(mContext, "id", "raldator_mobile_reg_code"));
		// 登陆界面
		raldator_mobile_login_rl = (RelativeLayout) findViewById(Util
				.getIdByName(mContext, "id", "raldator_mobile_login_rl"));
		raldator_mobile_login_tv = (TextView) findViewById(Util.getIdByName(
				mContext, "id", "raldator_mobile_login_tv"));
		raldator_mobile_login_btn_code = (Button) findViewById(Util
				.getIdByName(mContext, "id", "raldator_mobile_login_btn_code"));
		raldator_mobile_login_btn_pass = (Button) findViewById(Util
				.getIdByName(mContext, "id", "raldator_mobile_login_btn_pass"));
		raldator_mobile_login_code_rl = (RelativeLayout) findViewById(Util
				.getIdByName(mContext, "id", "raldator_mobile_login_code_rl"));
		raldator_mobile_login_pass_rl = (RelativeLayout) findViewById(Util
				.getIdByName(mContext, "id", "raldator_mobile_login_pass_rl"));
		raldator_mobile_login_code_et = (EditText) findViewById(Util.getIdByName(
				mContext, "id", "raldator_mobile_login_code_et"));
		raldator_mobile_login_pass_et = (EditText) findViewById(Util.getIdByName(
				mContext, "id", "raldator_mobile_login_pass_et"));
		raldator_mobile_login_btn = (Button) findViewById(Util
				.getIdByName(mContext, "id", "raldator_mobile_login_btn"));
		raldator_mobile_login_code_btn = (Button) findViewById(Util
				.getIdByName(mContext, "id", "raldator_mobile_login_code_btn"));
		raldator_mobile_login_close = (ImageView) findViewById(Util
				.getIdByName(mContext, "id", "raldator_mobile_login_close"));
	}

	// 初始化监听
	private void initListener() {
		// 获取验证码界面监听
		findViewById(
				Util.getIdByName(mContext, "id", "raldator_mobile_verify_back"))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						exit("error", null, null, null, null, 0, null, null,
								null);
					}
				});
		raldator_mobile_verify_next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The spaces come from mWatcherMobile's formatting, so they are stripped before
				// validation; for example "138 1234 5678" becomes "13812345678".
				mobile_ = raldator_mobile_verify_number.getText().toString()
						.trim();
				mobile = mobile_.replace(" ", "");
				if (!Util.checkMobile(mobile)) {
					ToastView.toastInfo(mContext, "手机号不合法");
					return;
				}
				// Nothing is sent until the number validates; the reply to getVerify decides which
				// panel opens next.
				getVerify();
			}
		});
		raldator_mobile_verify_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				raldator_mobile_verify_number.setText("");
			}
		});
		// 注册界面监听
		findViewById(
				Util.getIdByName(mContext, "id", "raldator_mobile_reg_back"))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Back from register returns to panel 1 and stops the resend countdown,
						// which also makes the code button clickable again and resets its label.
						VIEW = 1;
						raldator_mobile_verify_rl.setVisibility(View.VISIBLE);
						raldator_mobile_reg_rl.setVisibility(View.GONE);
						stopTimer_R();
					}
				});
		raldator_mobile_reg_rb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A RadioButton does not uncheck itself on a tap, so the flag is flipped here and
				// written back to set the checked state explicitly.
				if (isChecked) {
					// 未选中条款
					isChecked = false;
					raldator_mobile_reg_rb.setChecked(false);
				} else {
					// 选中
					isChecked = true;
					raldator_mobile_reg_rb.setChecked(true);
				}

				String regCode = raldator_mobile_reg_et.getText().toString()
						.trim();
				// This applies the same enable rule as mWatcherRegCode. It is re-evaluated here
				// because the checkbox changed without any text change.
				if (TextUtils.isEmpty(regCode) || !isChecked) {
					// disabled
					raldator_mobile_reg_btn.setEnabled(false);
				} else {
					// enabled
					raldator_mobile_reg_btn.setEnabled(true);
				}
			}
		});
		raldator_mobile_reg_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String regCode = raldator_mobile_reg_et.getText().toString()
						.trim();
				if (TextUtils.isEmpty(regCode)) {
					ToastView.toastInfo(mContext, "请先输入验证码");
					return;
				}
				// Registration submits through getMobile, the same call used for code login, so
				// its reply arrives as MOBILE_REQUEST.
				getMobile(regCode);
			}
		});
		findViewById(
				Util.getIdByName(mContext, "id", "raldator_mobile_reg_clause"))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the terms page in RaldatorWebViewActivity with flag 2; the policy
						// and forget-password links differ only in the flag and the path.
						Intent intent = new Intent(mContext,
								RaldatorWebViewActivity.class);
						intent.putExtra("flag", 2);
						intent.putExtra("url", BaseAPI.getAbsoluteUrl("/service.html"));
						startActivity(intent);
					}
				});
		findViewById(
				Util.getIdByName(mContext, "id", "raldator_mobile_reg_policy"))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								RaldatorWebViewActivity.class);
						intent.putExtra("flag", 3);
						intent.putExtra("url", BaseAPI.getAbsoluteUrl("/policy.html"));
						startActivity(intent);
					}
				});
		raldator_mobile_reg_code.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getRegNote();
			}
		});
		// 登陆界面监听
		findViewById(
				Util.getIdByName(mContext, "id", "raldator_mobile_login_back"))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						exitLoginView();
					}
				});
		// Switches to code login by highlighting this tab and hiding the password block. It
		// re-checks the code field because the login button's state may have been set by the other
		// field.
		raldator_mobile_login_btn_code.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 验证码登陆
				raldator_mobile_login_btn_code.setBackgroundResource(Util
						.getIdByName(mContext, "drawable",
								"raldator_drawable_33"));
				raldator_mobile_login_btn_code.setTextColor(Color
						.parseColor("#ffffff"));
				raldator_mobile_login_btn_pass.setBackgroundResource(Util
						.getIdByName(mContext, "drawable",
								"raldator_drawable_4"));
				raldator_mobile_login_btn_pass.setTextColor(Color
						.parseColor("#c6c6c6"));
				raldator_mobile_login_code_rl.setVisibility(View.VISIBLE);
				raldator_mobile_login_pass_rl.setVisibility(View.GONE);
				loginMode = 1;

				String code = raldator_mobile_login_code_et.getText().toString()
						.trim();
				if (TextUtils.isEmpty(code)) {
					raldator_mobile_login_btn.setEnabled(false);
				} else {
					raldator_mobile_login_btn.setEnabled(true);
				}
			}
		});
		raldator_mobile_login_btn_pass.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 密码登陆
				if (isCode) {
					ToastView.toastInfo(mContext, "此账号未设置密码，请用验证码登录");
					return;
				}
				raldator_mobile_login_btn_code.setBackgroundResource(Util
						.getIdByName(mContext, "drawable",
								"raldator_drawable_3"));
				raldator_mobile_login_btn_code.setTextColor(Color
						.parseColor("#c6c6c6"));
				raldator_mobile_login_btn_pass.setBackgroundResource(Util
						.getIdByName(mContext, "drawable",
								"raldator_drawable_44"));
				raldator_mobile_login_btn_pass.setTextColor(Color
						.parseColor("#ffffff"));
				raldator_mobile_login_code_rl.setVisibility(View.GONE);
				raldator_mobile_login_pass_rl.setVisibility(View.VISIBLE);

				loginMode = 2;

				String pass = raldator_mobile_login_pass_et.getText().toString()
						.trim();
				if (TextUtils.isEmpty(pass)) {
					raldator_mobile_login_btn.setEnabled(false);
				} else {
					raldator_mobile_login_btn.setEnabled(true);
				}
			}
		});
		raldator_mobile_login_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				raldator_mobile_login_pass_et.setText("");
			}
		});
		raldator_mobile_login_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// loginMode picks the path: 1 submits the code through getMobile, and 2 calls
				// getPassLogin, which does its own empty check.
				if (loginMode == 1) {
					// 验证码登陆
					String code = raldator_mobile_login_code_et.getText()
							.toString().trim();
					if (TextUtils.isEmpty(code)) {
						ToastView.toastInfo(mContext, "请先输入验证码");
						return;
					}
					getMobile(code);
				} else if (loginMode == 2) {
					// 密码登陆
					getPassLogin();
				}
			}
		});
		findViewById(
				Util.getIdByName(mContext, "id", "raldator_mobile_login_forget"))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								RaldatorWebViewActivity.class);
						intent.putExtra("flag", 1);
						intent.putExtra("url", BaseAPI.getAbsoluteUrl("/resetpass.html"));
						startActivity(intent);
					}
				});
		findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_reg"))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The field in use loses focusability while the account activity is open.
						// onActivityResult restores it, but only when that activity returns the
						// register result code.
						if (loginMode == 1) {
							raldator_mobile_login_code_et.setFocusable(false);
						} else if (loginMode == 2) {
							raldator_mobile_login_pass_et.setFocusable(false);
						}

						Intent intent = new Intent(mContext,
								RaldatorAccountActivity.class);
						intent.putExtra("MAA", "maa");
						// REQUEST_CODE_MOBILE_REGISTER comes from the implemented interfaces and
						// is matched again in onActivityResult.
						startActivityForResult(intent, REQUEST_CODE_MOBILE_REGISTER);
					}
				});
		raldator_mobile_login_code_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getLoginNote();
			}
		});
	}

	/**
	 * Ends the activity with RESULT_CODE_MOBILE. Both timers are stopped first, so no tick touches
	 * views after finish. On "success" every session field goes into the intent under the same
	 * keys onActivityResult reads, so both login paths return the same shape; any other state
	 * sends only data=error.
	 */
	private void exit(String state, String userid, String token, String time,
			String sign, int version, String download, String edition,
			String force) {
		stopTimer_R();
		stopTimer_L();
		Intent intent = new Intent();
		// state must be non-null, since equals is called on it.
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
		setResult(RESULT_CODE_MOBILE, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Panel 1 exits with error, panel 2 returns to panel 1, and panel 3 goes through
		// exitLoginView. Returning true consumes the back key in every panel.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (VIEW == 1) {
				exit("error", null, null, null, null, 0, null, null, null);
			} else if (VIEW == 2) {
				VIEW = 1;
				raldator_mobile_verify_rl.setVisibility(View.VISIBLE);
				raldator_mobile_reg_rl.setVisibility(View.GONE);
				stopTimer_R();
			} else if (VIEW == 3) {
				exitLoginView();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Left empty, so any back dispatch that reaches it does nothing; back navigation is decided in
	 * onKeyDown.
	 */
	public void onBackPressed() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the register activity's result is handled here, and focus goes back to the field
		// that was made unfocusable before launching it.
		if (requestCode == REQUEST_CODE_MOBILE_REGISTER && resultCode == RESULT_CODE_MOBILE_REGISTER) {
			if (loginMode == 1) {
				raldator_mobile_login_code_et.setFocusable(true);
				raldator_mobile_login_code_et.setFocusableInTouchMode(true);
				raldator_mobile_login_code_et.requestFocus();
			} else if (loginMode == 2) {
				raldator_mobile_login_pass_et.setFocusable(true);
				raldator_mobile_login_pass_et.setFocusableInTouchMode(true);
				raldator_mobile_login_pass_et.requestFocus();
			}

			// A success from the register activity is forwarded unchanged through exit, so this
			// activity returns that session to its own caller.
			if (data.getStringExtra("data").equals("success")) {
				String userid = data.getStringExtra("userid");
				String token = data.getStringExtra("msg");
				String time = data.getStringExtra("time");
				String sign = data.getStringExtra("sign");
				int version = data.getIntExtra("version", 0);
				String download = data.getStringExtra("download");
				String edition = data.getStringExtra("edition");
				String force = data.getStringExtra("force");
				exit("success", userid, token, time, sign, version, download,
						edition, force);
			}
		}
	}

	/**
	 * Returns a new empty map on each call, so fields from an earlier request never carry into the
	 * next one.
	 */
	private Map<String, String> getBaseMap() {
		return new HashMap<String, String>();
	}

	// ====================================== 手机注册流程
	// 获取验证码操作==========================================
	private TextWatcher mWatcherMobile = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String mobile = s.toString();
			if (TextUtils.isEmpty(mobile)) {
				raldator_mobile_verify_next.setEnabled(false);
			} else {
				raldator_mobile_verify_next.setEnabled(true);
			}

			if (mobile != null && mobile.length() > 0) {
				raldator_mobile_verify_close.setVisibility(View.VISIBLE);
			} else {
				raldator_mobile_verify_close.setVisibility(View.GONE);
			}

			// ////////////////////////////////////
			// ////////加空格开始//////////////////
			// ////////////////////////////////////
			if (s == null || s.length() == 0)
				return;
			// Rebuilds the text with spaces only at indexes 3 and 8, giving 3-4-4 grouping. Spaces
			// elsewhere are dropped, and when the builder reaches length 4 or 9 with a digit at
			// the end, a space is inserted before that digit. Typing the fourth digit of "1381"
			// gives "138 1", and a full number ends as "138 1234 5678".
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < s.length(); i++) {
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
			// setText below fires this watcher again, but the rebuilt text is already formatted by
			// then, so this check stops the recursion.
			if (!sb.toString().equals(s.toString())) {
				// index starts just past the edited character. If a space now sits at the edit
				// point, the cursor moves one further on insert (before 0) or one back on delete.
				// Typing "1" at start 3 of "138" gives "138 1"; charAt(3) is a space, so the
				// cursor goes to 5, after the new digit, and Math.min keeps it inside the text.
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

				raldator_mobile_verify_number.setText(sb.toString());
				raldator_mobile_verify_number.setSelection(Math.min(index, sb.length()));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}
	};

	// //////////////////////////////////////////注册操作==========================================
	private TextWatcher mWatcherRegCode = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String regCode = s.toString();
			// isChecked is read here, so typing cannot enable the register button while the terms
			// are unchecked.
			if (TextUtils.isEmpty(regCode) || !isChecked) {
				raldator_mobile_reg_btn.setEnabled(false);
			} else {
				raldator_mobile_reg_btn.setEnabled(true);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}
	};

	// //////////////////////////////////////////登陆操作==========================================
	private TextWatcher mWatcherLogin = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String log = s.toString();
			// Only the field that fired is tested. For example, typing in the code field enables
			// the button even if the password field is empty, and the tab handlers re-check the
			// visible field when the mode switches.
			if (TextUtils.isEmpty(log)) {
				raldator_mobile_login_btn.setEnabled(false);
			} else {
				raldator_mobile_login_btn.setEnabled(true);
			}

			// The clear icon belongs to the password block, so it is toggled only in password
			// mode.
			if (loginMode == 2) {
				if (log != null && log.length() > 0) {
					raldator_mobile_login_close.setVisibility(View.VISIBLE);
				} else {
					raldator_mobile_login_close.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}
	};

	// 定义定时器，注册界面的获取验证码时间显示
	private int progress_r;
	private CountDownTimer mTimer_r;

	// 启动定时器，停止后获取验证码
	private void startTimer_R() {
		// The code button stays unclickable until stopTimer_R runs, which blocks resending during
		// the countdown.
		raldator_mobile_reg_code.setClickable(false);
		// Each tick shows progress_r and decrements it, from 60 down to 1. The tick that finds 0
		// calls stopTimer_R, which cancels the timer and restores the button. The 62 s span leaves
		// room for those ticks, so the counter, not onFinish, ends the countdown.
		progress_r = 60;
		mTimer_r = new CountDownTimer(62000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {

				if (progress_r > 0) {
					raldator_mobile_reg_code.setText(String.valueOf(progress_r));
					progress_r--;
				} else {
					stopTimer_R();
				}
			}

			@Override
			public void onFinish() {
			}
		};
		mTimer_r.start();
	}

	// 停止定时器
	private void stopTimer_R() {
		// This is also called from back navigation and exit when no timer may be running; the null
		// check then leaves only the button reset.
		raldator_mobile_reg_code.setClickable(true);
		raldator_mobile_reg_code.setText("重新获取");
		if (mTimer_r != null) {
			mTimer_r.cancel();
			mTimer_r = null;
		}
	}

	// 定义定时器，登陆界面的获取验证码时间显示
	private int progress_l;
	private CountDownTimer mTimer_l;

	// 启动定时器，停止后获取验证码
	private void startTimer_L() {
		raldator_mobile_login_code_btn.setClickable(false);
		// Works like the register countdown but drives the login code button; exitLoginView and
		// exit stop it.
		progress_l = 60;
		mTimer_l = new CountDownTimer(62000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {

				if (progress_l > 0) {
					raldator_mobile_login_code_btn.setText(String
							.valueOf(progress_l));
					progress_l--;
				} else {
					stopTimer_L();
				}
			}

			@Override
			public void onFinish() {
			}
		};
		mTimer_l.start();
	}

	// 停止定时器
	private void stopTimer_L() {
		raldator_mobile_login_code_btn.setClickable(true);
		raldator_mobile_login_code_btn.setText("获取验证码");
		if (mTimer_l != null) {
			mTimer_l.cancel();
			mTimer_l = null;
		}
	}

	// 登陆界面关闭
	private void exitLoginView() {
		// Resets the login panel for a new number. Clearing isCode lets the password tab work
		// again, and the view returns to panel 1 with the login countdown stopped.
		raldator_mobile_login_code_et.setText("");
		raldator_mobile_login_pass_et.setText("");
		raldator_mobile_login_close.setVisibility(View.GONE);
		isCode = false;
		VIEW = 1;
		raldator_mobile_verify_rl.setVisibility(View.VISIBLE);
		raldator_mobile_login_rl.setVisibility(View.GONE);
		stopTimer_L();
	}

	
	
	//===================================== 接接口方法 ==============================================
	private void getPassLogin() {
		// mobile was set when the next button validated it, and the server receives it under the
		// key user.
		String user = mobile;
		String pass = raldator_mobile_login_pass_et.getText().toString().trim();
		if (TextUtils.isEmpty(pass)) {
			ToastView.toastInfo(mContext, "密码不能为空");
			return;
		}
		String time = Util.getTimeMillis();

		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("user",user);
		// The password is encrypted with ApiCrypter, using the MD5 of the key and characters 8 to
		// 24 (16 characters) of the game's MD5 as its two parameters. The device JSON below is
		// encrypted the same way.
		String mpass = ApiCrypter.encrypt(pass,
				MD5Util.MD5(RaldatorProxy.mkey),
				MD5Util.MD5(RaldatorProxy.mgame).substring(8, 24));
		input.put("pass", mpass);
		input.put("time", time);
		
		//设备ID检测
		String device = Util.getUUID(this);
		// The device field is optional. When no UUID is available, or building the JSON throws,
		// the field is simply left out and the request proceeds.
		if(!TextUtils.isEmpty(device)){
			try {
				JSONObject jso = new JSONObject();
				jso.put("device", device);
				jso.put("time", time);
				String deviceText = ApiCrypter.encrypt(jso.toString(),
						MD5Util.MD5(RaldatorProxy.mkey),
						MD5Util.MD5(RaldatorProxy.mgame).substring(8, 24));
				input.put("device", deviceText);
			} catch (Exception e) {
			}
		}
		
		// The sign joins game, user, time, device and key in this order with no separators. It
		// uses the raw device value rather than its encrypted form, and the password is not part
		// of it.
		String sign = MD5Util.MD5(RaldatorProxy.mgame + user
				+ time + device+ RaldatorProxy.mkey);
		input.put("sign", sign);
		// The reply returns to refresh with PASS_LOGIN_REQUEST.
		api.login(input, this, PASS_LOGIN_REQUEST, this);
	}

	// 获取登陆验证码
	private void getLoginNote() {
		String time = Util.getTimeMillis();

		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("mobile", mobile);
		input.put("time", time);
		// The sign order is game, mobile, time, key, the same as getRegNote; getVerify puts time
		// before mobile instead.
		String sign = MD5Util.MD5(RaldatorProxy.mgame + mobile + time + RaldatorProxy.mkey);
		input.put("sign", sign);
		// The reply returns as LOGIN_NOTE_REQUEST, which starts the login countdown on success.
		api.note(input, this, LOGIN_NOTE_REQUEST, this);
	}
	
	// 获取注册验证码
	private void getRegNote() {
		String time = Util.getTimeMillis();

		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("mobile", mobile);
		input.put("time", time);
		String sign = MD5Util.MD5(RaldatorProxy.mgame + mobile + time
				+ RaldatorProxy.mkey);
		input.put("sign", sign);
		// The reply returns as REG_NOTE_REQUEST. This request is also sent automatically when the
		// verify reply says register.
		api.note(input, this, REG_NOTE_REQUEST, this);
	}

	// 查询手机号状态（注册、密码登录或验证码登录）
	private void getVerify() {
		String time = Util.getTimeMillis();

		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("mobile", mobile);
		input.put("time", time);
		// Here time precedes mobile, unlike the SMS requests; the digest covers the exact
		// concatenation, so the two orders are not interchangeable.
		String sign = MD5Util.MD5(RaldatorProxy.mgame + time + mobile
				+ RaldatorProxy.mkey);
		input.put("sign", sign);
		api.verify(input, this, VERIFY_REQUEST, this);
	}

	// 验证验证码完成提交数据
	private void getMobile(String code) {
		String time = Util.getTimeMillis();

		// Submits an SMS code for both registration and code login; both share the MOBILE_REQUEST
		// reply path.
		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("mobile", mobile);
		input.put("code", code);
		input.put("time", time);

		// 设备ID检测
		String device = Util.getUUID(this);
		if (!TextUtils.isEmpty(device)) {
			try {
				JSONObject jso = new JSONObject();
				jso.put("device", device);
				jso.put("time", time);
				String deviceText = ApiCrypter.encrypt(jso.toString(),
						MD5Util.MD5(RaldatorProxy.mkey), MD5Util.MD5(
								RaldatorProxy.mgame).substring(8, 24));
				input.put("device", deviceText);
			} catch (Exception e) {
			}
		}

		String sign;
		// When a channel is present it is sent as inv and joins the sign between device and key;
		// otherwise the sign omits it. With a channel, the digest input is
		// game+mobile+code+time+device+inv+key.
		String inv = ChannelUtil.getChannel(this);
		if (!TextUtils.isEmpty(inv)) {
			input.put("inv", inv); // 推广渠道
			sign = MD5Util.MD5(RaldatorProxy.mgame + mobile + code + time
					+ device+ inv + RaldatorProxy.mkey);
		} else {
			sign = MD5Util.MD5(RaldatorProxy.mgame + mobile + code + time
					+ device+ RaldatorProxy.mkey);
		}


		
		input.put("sign", sign);
		api.mobile(input, this, MOBILE_REQUEST, this);
	}
	

	@Override
	public void refresh(Object... param) {
		// param[0] carries the request code given to LoginAPI, and param[1] the response body;
		// replies whose body is not a String are ignored.
		int flag = (Integer) param[0];
		switch (flag) {
		case PASS_LOGIN_REQUEST:
		// Password login and code submission both return the same session JSON, so they share this
		// branch.
		case MOBILE_REQUEST:
			//验证码注册，手机登陆
			if (param.length > 0 && param[1] != null
					&& param[1] instanceof String) {
				String jsondata = param[1].toString();
				try {
					JSONObject jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					// On success the session is stored via UserInfo, the user moves to the end of
					// the stored account list, and the activity returns the fields through exit.
					// Any other code shows the server's msg.
					if (code.equals("success")) {
						ToastView.toastInfo(mContext, "登录成功");
						String userid = jso.getString("userid");
						String token = jso.getString("msg");
						String time = jso.getString("time");
						String sign = jso.getString("sign");
						int version = jso.getInt("version");
						String download = jso.getString("download");
						String edition = jso.getString("edition");
						String force = jso.getString("force");
						String user = jso.getString("user");

						UserInfo.setUserInfo(cfg, user, token, userid);
						saveAccount(user, token,userid);
						exit("success", userid, token, time, sign, version,
								download, edition, force);
					} else {
						String msg = jso.getString("msg");
						ToastView.toastInfo(mContext, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastView.toastInfo(mContext, "登录失败");
				}
			}
			break;
		case LOGIN_NOTE_REQUEST:
			//验证码登陆，发送验证码
			if (param.length > 0 && param[1] != null
					&& param[1] instanceof String) {
				String jsondata = param[1].toString();
				try {
					JSONObject jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					if (code.equals("success")) {
						// The timer starts only after the server confirms the SMS was sent, so a
						// failed send leaves the button clickable.
						startTimer_L();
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
		case REG_NOTE_REQUEST:
			//发送注册短信
			if (param.length > 0 && param[1] != null
					&& param[1] instanceof String) {
				String jsondata = param[1].toString();
				try {
					JSONObject jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					if (code.equals("success")) {
						startTimer_R();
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
		case VERIFY_REQUEST:
			//查询手机号状态
			if (param.length > 0 && param[1] != null
					&& param[1] instanceof String) {
				String jsondata = param[1].toString();
				try {
					JSONObject jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					if (code.equals("success")) {
						String msg = jso.getString("msg");
						// msg chooses the next panel. "register" opens panel 2 and immediately
						// requests the registration SMS, and "pwd" opens panel 3 without touching
						// loginMode, which starts at 2. "code" opens panel 3 forced into code mode
						// and sets isCode, and any other msg leaves panel 1 showing.
						if (msg.equals("register")) {
							// 去注册账号
							VIEW = 2;
							raldator_mobile_verify_rl.setVisibility(View.GONE);
							raldator_mobile_reg_rl.setVisibility(View.VISIBLE);
							raldator_mobile_reg_tv.setText("即将登录手机号："
									+ mobile_);
							getRegNote();
						} else if (msg.equals("pwd")) {
							// 密码登陆
							VIEW = 3;
							raldator_mobile_verify_rl.setVisibility(View.GONE);
							raldator_mobile_login_rl.setVisibility(View.VISIBLE);
							raldator_mobile_login_tv.setText("即将登录手机号："
									+ mobile_);
						} else if (msg.equals("code")) {
							// 验证码登陆
							VIEW = 3;
							raldator_mobile_verify_rl.setVisibility(View.GONE);
							raldator_mobile_login_rl.setVisibility(View.VISIBLE);
							raldator_mobile_login_tv.setText("即将登录手机号："
									+ mobile_);
							isCode = true;
							loginMode = 1;
							raldator_mobile_login_btn_code
									.setBackgroundResource(Util
											.getIdByName(mContext, "drawable",
													"raldator_drawable_33"));
							raldator_mobile_login_btn_code.setTextColor(Color
									.parseColor("#ffffff"));
							raldator_mobile_login_btn_pass
									.setBackgroundResource(Util.getIdByName(
											mContext, "drawable",
											"raldator_drawable_4"));
							raldator_mobile_login_btn_pass.setTextColor(Color
									.parseColor("#c6c6c6"));
							raldator_mobile_login_code_rl
									.setVisibility(View.VISIBLE);
							raldator_mobile_login_pass_rl
									.setVisibility(View.GONE);
						}
					} else {
						String msg = jso.getString("msg");
						ToastView.toastInfo(mContext, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastView.toastInfo(mContext, "请求失败");
				}
			}
			break;
		// ERROR comes from the implemented interfaces; it is handled as a network failure and only
		// shows a toast.
		case ERROR:
			// 网络不给力
			ToastView.toastInfo(mContext, "网络中断,请检查网络！");
			break;
		}
	}

	/**
	 * Keeps a de-duplicated account list in cfg: any entry with the same user name is removed and
	 * a fresh one appended, so the latest login is last. For example, stored [a, b, c] with login
	 * b gives [a, c, b], and an empty store starts a one-element list. Empty names are not saved.
	 */
	private void saveAccount(String userName, String token, String userid) {
		if(TextUtils.isEmpty(userName)){
			return;
		}
		String account = UserInfo.getAccount(cfg);
		if (!TextUtils.isEmpty(account)) {
			int pos = -1;
			ArrayList<Account> all = AccountParse.stringToList(account);
			for (int i = 0; i < all.size(); i++) {
				// Entries match by exact string equality on the account name, and only the first
				// match is removed.
				if (all.get(i).getAccount().equals(userName)) {
					// 如果列表中已经有该用户，赋给pos值
					pos = i;
					break;
				}
			}
			if (pos != -1) {
				all.remove(pos);
			}
			all.add(new Account(token, userName, userid));
			UserInfo.setAccount(cfg, AccountParse.listToString(all));
		} else {
			ArrayList<Account> all = new ArrayList<Account>();
			all.add(new Account(token, userName, userid));
			UserInfo.setAccount(cfg, AccountParse.listToString(all));
		}
	}
}
