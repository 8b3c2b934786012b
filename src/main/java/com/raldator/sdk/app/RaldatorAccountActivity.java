/*
 * Shows a login panel and a registration panel on one screen and reports the outcome to the
 * calling activity through setResult. onCreate binds the views, wires the click listeners and text
 * watchers, and picks the starting panel from the MAA extra. The VIEW field and isMAA together
 * decide what the back key and the two back arrows do. Login and register each build a request map
 * holding the encrypted password, an encrypted device and time JSON, and an MD5 sign, then pass it
 * to LoginAPI with this activity as the callback. refresh receives the reply by request code,
 * saves the user through UserInfo and saveAccount, and closes the activity through exit.
 */
package com.raldator.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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

/**
 * 
 * 描述： 登录界面
 * 
 */
public class RaldatorAccountActivity extends Activity implements Constants, Base {
	/**
	 * Request codes passed to LoginAPI and read back as param[0] in refresh to tell a login reply
	 * from a register reply.
	 */
	private static final int LOGIN_CODE = 301;// 登录
	private static final int REGESTER_CODE = 302;// 注册
	/**
	 * Created lazily in onCreate and later used by refresh and saveAccount to store user data.
	 */
	private ConfigUtil cfg;

	private Context mContext;
	/**
	 * Set only in onCreate when the MAA extra equals "maa". When true, every exit uses
	 * RESULT_CODE_MOBILE_REGISTER, and leaving the register panel ends the activity instead of
	 * returning to login.
	 */
	private boolean isMAA = false;// 是否由MAA打开

	private LinearLayout raldator_account_login_reg;// 跳转注册(reg)
	private RelativeLayout raldator_account_login_rl;
	private RelativeLayout raldator_account_reg_rl;

	private Button raldator_account_login_btn;// 登录
	private Button raldator_account_reg_btn;// 注册
	private EditText raldator_account_login_acc;// 登录账号输入框
	private EditText raldator_account_login_pass;// 登录密码输入框
	private EditText raldator_account_reg_pass1;// 注册
	private EditText raldator_account_reg_pass2;// 注册
	private ImageView raldator_account_login_acc_close;
	private ImageView raldator_account_login_pass_close;
	private ImageView raldator_account_reg_pass_close1;
	private ImageView raldator_account_reg_pass_close2;
	private EditText raldator_account_reg_acc;// 注册账号输入框
	private ImageView raldator_account_reg_acc_close;

	/**
	 * 1 means the login panel is current and 2 means the register panel. It is changed only by the
	 * register link, the register back arrow and onKeyDown. In MAA mode it stays 1 even though the
	 * register panel shows, so the back key exits through the VIEW == 1 branch.
	 */
	private int VIEW = 1;// 界面切换

	/**
	 * 服务请求接口
	 */
	private LoginAPI api = null;
	
	/**
	 * 请求参数
	 */
	private Map<String, String> input = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		// The layout and every view id are looked up by resource name through Util.getIdByName
		// instead of through the generated R constants.
		setContentView(Util.getIdByName(mContext, "layout", "raldator_account"));
		// init must run before initListener and before the watchers are added, because both attach
		// to the view fields that init fills in.
		init();
		initListener();
		// 调用网络访问API
		api = new LoginAPI();

		if (cfg == null) {// 实例为空时重新获取
			cfg = ConfigUtil.ins(this);
		}

		// 确定入口位置
		try {
			// When the extra is absent, getStringExtra gives null and the equals call throws. The
			// catch then shows the login panel, so a normal launch lands there.
			String maa = getIntent().getStringExtra("MAA");
			if (maa.equals("maa")) {
				isMAA = true;
				raldator_account_login_rl.setVisibility(View.GONE);
				raldator_account_reg_rl.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			isMAA = false;
			raldator_account_login_rl.setVisibility(View.VISIBLE);
			raldator_account_reg_rl.setVisibility(View.GONE);
		}

		// Both login fields share one watcher and all three register fields share another, so each
		// button's enabled state is recomputed from all of its fields on every edit.
		raldator_account_login_acc.addTextChangedListener(mWatcherLogin);
		raldator_account_login_pass.addTextChangedListener(mWatcherLogin);
		raldator_account_reg_acc.addTextChangedListener(mWatcherReg);
		raldator_account_reg_pass1.addTextChangedListener(mWatcherReg);
		raldator_account_reg_pass2.addTextChangedListener(mWatcherReg);

	}

	private void initListener() {
		// 返回<-
		this.findViewById(Util.getIdByName(mContext, "id", "raldator_account_login_back")).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// Leaving from the login panel always reports "error" with no user data.
						exit("error", null, null, null, null, 0, null, null, null);
					}

				});
		// 跳转注册reg
		raldator_account_login_reg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks the register panel as current so that onKeyDown later returns to login
				// rather than exiting.
				VIEW = 2;
				raldator_account_login_rl.setVisibility(View.GONE);
				raldator_account_reg_rl.setVisibility(View.VISIBLE);
			}
		});
		// 返回<-reg
		this.findViewById(Util.getIdByName(mContext, "id", "raldator_account_reg_back")).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// In MAA mode there is no login panel to return to, so the register back arrow
				// closes the activity instead.
				if (isMAA) {
					exit("error", null, null, null, null, 0, null, null, null);
				} else {
					VIEW = 1;
					raldator_account_login_rl.setVisibility(View.VISIBLE);
					raldator_account_reg_rl.setVisibility(View.GONE);
				}
			}
		});
		// 忘记密码
		this.findViewById(Util.getIdByName(mContext, "id", "raldator_account_login_forget")).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, RaldatorWebViewActivity.class);
						// Opens the reset-password page in the in-SDK web view.
						// BaseAPI.getAbsoluteUrl turns the relative path into the full address.
						intent.putExtra("flag", 1);
						intent.putExtra("url", BaseAPI.getAbsoluteUrl("/resetpass.html"));
						startActivity(intent);
					}
				});
		// raldator_account_login_btn登陆
		raldator_account_login_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// getLogin repeats the non-empty check even though the watcher already disables
				// the button while a field is empty.
				getLogin();
			}
		});

		// x
		raldator_account_login_acc_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires mWatcherLogin, which then hides this icon and disables
				// the login button.
				raldator_account_login_acc.setText("");
			}
		});

		// x
		raldator_account_login_pass_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				raldator_account_login_pass.setText("");
			}
		});

		// raldator_account_reg注册
		raldator_account_reg_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getRegister();
			}
		});
		
		//raldator_account_reg_acc
		raldator_account_reg_acc_close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				raldator_account_reg_acc.setText("");
			}
		});
		
		
		//raldator_account_reg_pass1
		raldator_account_reg_pass_close1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				raldator_account_reg_pass1.setText("");
			}
		});
		
		//raldator_account_reg_pass2
		raldator_account_reg_pass_close2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				raldator_account_reg_pass2.setText("");
			}
		});
	}

	/**
	 * Casts each view to the type the layout is expected to hold. A name missing from the layout
	 * leaves its field null, and the listener setup that follows would then fail.
	 */
	private void init() {

		raldator_account_login_rl = (RelativeLayout) this.findViewById(Util.getIdByName(mContext, "id", "raldator_account_login_rl"));
		raldator_account_login_reg = (LinearLayout) this.findViewById(Util.getIdByName(mContext, "id", "raldator_account_login_reg"));
		raldator_account_login_btn = (Button) this.findViewById(Util.getIdByName(mContext, "id", "raldator_account_login_btn"));
		raldator_account_login_acc = (EditText) this.findViewById(Util.getIdByName(mContext, "id", "raldator_account_login_acc"));
		raldator_account_login_pass = (EditText) this.findViewById(Util.getIdByName(mContext, "id", "raldator_account_login_pass"));
		raldator_account_login_acc_close = (ImageView) this.findViewById(Util.getIdByName(mContext, "id", "raldator_account_login_acc_close"));
		raldator_account_login_pass_close = (ImageView) this.findViewById(Util.getIdByName(mContext, "id", "raldator_account_login_pass_close"));
		raldator_account_reg_rl = (RelativeLayout) this.findViewById(Util.getIdByName(mContext, "id", "raldator_account_reg_rl"));
		raldator_account_reg_btn = (Button) this.findViewById(Util.getIdByName(mContext, "id", "raldator_account_reg_btn"));
		raldator_account_reg_acc = (EditText) this.findViewById(Util.getIdByName(mContext, "id", "raldator_account_reg_acc"));
		raldator_account_reg_pass1 = (EditText) this.findViewById(Util.getIdByName(mContext, "id", "raldator_account_reg_pass1"));
		raldator_account_reg_pass2 = (EditText) this.findViewById(Util.getIdByName(mContext, "id", "raldator_account_reg_pass2"));
		raldator_account_reg_acc_close = (ImageView) this.findViewById(Util.getIdByName(mContext, "id", "raldator_account_reg_acc_close"));
		raldator_account_reg_pass_close1 = (ImageView) this.findViewById(Util.getIdByName(mContext, "id", "raldator_account_reg_pass_close1"));
		raldator_account_reg_pass_close2 = (ImageView) this.findViewById(Util.getIdByName(mContext, "id", "raldator_account_reg_pass_close2"));
	}
	
	/**
	 * Only the exact state "success" fills the result intent with the token (under the key "msg")
	 * and the version fields. Any other state sends only data=error. The result code depends on
	 * isMAA, and the activity always finishes.
	 */
	private void exit(String state, String userid, String token, String time, String sign, int version, String download,
			String edition, String force) {
		Intent intent = new Intent();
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
		if (isMAA) {
			setResult(RESULT_CODE_MOBILE_REGISTER, intent);
			finish();
		} else {
			setResult(RESULT_CODE_ACCOUNT, intent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes every back key press by returning true. From the register panel outside MAA
		// mode it switches back to login; every other case exits with "error".
		if (keyCode == KeyEvent.KEYCODE_BACK) {// <-
			if (VIEW == 2) {// reg
				if (isMAA) {
					exit("error", null, null, null, null, 0, null, null, null);
				} else {
					VIEW = 1;
					raldator_account_login_rl.setVisibility(View.VISIBLE);
					raldator_account_reg_rl.setVisibility(View.GONE);
				}
			} else if (VIEW == 1) {
				exit("error", null, null, null, null, 0, null, null, null);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns a new empty map each time. The request builders fill it with every key they need.
	 */
	private Map<String, String> getBaseMap() {
		return new HashMap<String, String>();
	}

	/**
	 * 监听账号密码是否为空
	 */
	private TextWatcher mWatcherLogin = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String account = raldator_account_login_acc.getText().toString().trim();
			String pass = raldator_account_login_pass.getText().toString().trim();
			// Trimmed values are tested, so a field holding only spaces still counts as empty and
			// keeps the button disabled.
			if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pass)) {
				raldator_account_login_btn.setEnabled(true);
			} else {
				raldator_account_login_btn.setEnabled(false);
			}
			// x
			if (account != null && account.length() > 0) {
				raldator_account_login_acc_close.setVisibility(View.VISIBLE);
			} else {
				raldator_account_login_acc_close.setVisibility(View.GONE);
			}

			// x
			if (pass != null && pass.length() > 0) {
				raldator_account_login_pass_close.setVisibility(View.VISIBLE);
			} else {
				raldator_account_login_pass_close.setVisibility(View.GONE);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};
	/**
	 * 监听账号密码是否为空
	 */
	private TextWatcher mWatcherReg = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String account = raldator_account_reg_acc.getText().toString()
					.trim();
			String pass1 = raldator_account_reg_pass1.getText().toString()
					.trim();
			String pass2 = raldator_account_reg_pass2.getText().toString()
					.trim();
			// The register button needs all three fields filled. Whether the two passwords match
			// is checked only later, in getRegister.
			if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pass1)
					&& !TextUtils.isEmpty(pass2)) {
				raldator_account_reg_btn.setEnabled(true);
			} else {
				raldator_account_reg_btn.setEnabled(false);
			}

			// x
			if (account != null && account.length() > 0) {
				raldator_account_reg_acc_close.setVisibility(View.VISIBLE);
			} else {
				raldator_account_reg_acc_close.setVisibility(View.GONE);
			}

			// x
			if (pass1 != null && pass1.length() > 0) {
				raldator_account_reg_pass_close1.setVisibility(View.VISIBLE);
			} else {
				raldator_account_reg_pass_close1.setVisibility(View.GONE);
			}
			// x
			if (pass2 != null && pass2.length() > 0) {
				raldator_account_reg_pass_close2.setVisibility(View.VISIBLE);
			} else {
				raldator_account_reg_pass_close2.setVisibility(View.GONE);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};
	
	/**
	 * 登陆
	 * 
	 */
	private void getLogin() {
		String user = raldator_account_login_acc.getText().toString().trim();
		String pass = raldator_account_login_pass.getText().toString().trim();
		if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass)) {
			String time = Util.getTimeMillis();

			input = getBaseMap();
			input.put("game", RaldatorProxy.mgame);
			input.put("user", user);
			// The password is encrypted with ApiCrypter using MD5 of mkey as the key and
			// characters 8 to 23 of MD5 of mgame (16 characters) as the third argument.
			String encryptedText = ApiCrypter.encrypt(pass,
					MD5Util.MD5(RaldatorProxy.mkey), MD5Util.MD5(RaldatorProxy.mgame).substring(8, 24));
			input.put("pass", encryptedText);
			input.put("time", time);

			// The device id is wrapped with the same timestamp in a JSON object and encrypted with
			// the same key pair. If the id is empty, or building the JSON throws, the "device"
			// entry is simply left out.
			String device = Util.getUUID(this);
			if (!TextUtils.isEmpty(device)) {
				try {
					JSONObject jso = new JSONObject();
					jso.put("device", device);
					jso.put("time", time);
					String deviceText = ApiCrypter.encrypt(jso.toString(), MD5Util.MD5(RaldatorProxy.mkey),
							MD5Util.MD5(RaldatorProxy.mgame).substring(8, 24));
					input.put("device", deviceText);
				} catch (Exception e) {
				}
			}
			// The sign is MD5 of game, user, time, raw device id and mkey concatenated in that
			// order. It uses the plain device id, not the encrypted text placed in the map, and
			// leaves out the password.
			input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + user + time + device + RaldatorProxy.mkey));
			api.login(input, this, LOGIN_CODE, this);
		} else {
			ToastView.toastInfo(mContext, "用户名或密码不能为空");
		}
	}

	/**
	 * 注册方法
	 * 
	 */
	private void getRegister() {
		String user = raldator_account_reg_acc.getText().toString().trim();
		String pass = raldator_account_reg_pass1.getText().toString().trim();
		String regAffirmPassword = raldator_account_reg_pass2.getText()
				.toString().trim();
		if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pass)
				&& !TextUtils.isEmpty(regAffirmPassword)) {
			// A mismatch only shows a toast, and no request is sent.
			if (!pass.equals(regAffirmPassword)) {
				ToastView.toastInfo(mContext, "两次密码输入不同");
			} else {
				String time = Util.getTimeMillis();
				input = getBaseMap();
				input.put("game", RaldatorProxy.mgame);
				input.put("user", user);
				String encryptedText = ApiCrypter.encrypt(
						pass, MD5Util.MD5(RaldatorProxy.mkey),
						MD5Util.MD5(RaldatorProxy.mgame).substring(8, 24));
				input.put("pass", encryptedText);
				input.put("time", time);

				String device = Util.getUUID(this);
				if (!TextUtils.isEmpty(device)) {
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
				// When a channel is found it is sent as "inv" and inserted into the sign between
				// the device and mkey. Otherwise the sign is built the same way as for login.
				final String inv = ChannelUtil.getChannel(this);
				if (!TextUtils.isEmpty(inv)) {
					input.put("inv", inv);
					input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + user + time + device + inv
							+ RaldatorProxy.mkey));
				} else {
					input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + user + time + device + RaldatorProxy.mkey));
				}
				api.register(input, this, REGESTER_CODE, this);
			}
		} else {
			ToastView.toastInfo(mContext, "用户名或密码不能为空");
		}
	}

	@Override
	public void refresh(Object... param) {
		// param[0] carries the request code. For LOGIN_CODE and REGESTER_CODE, param[1] is
		// expected to be the response body as a String.
		int flag = (Integer) param[0];
		switch (flag) {
		case LOGIN_CODE:
			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				String jsondata = param[1].toString();
				try {
					JSONObject jso = new JSONObject(jsondata);
					// Only code "success" counts as success. Any other code shows the server's
					// "msg" text as a toast and keeps the screen open.
					String code = jso.getString("code");
					if (code.equals("success")) {
						ToastView.toastInfo(mContext, "登录成功");
						String userid = jso.getString("userid");
						String token = jso.getString("msg");
						String time = jso.getString("time");
						String sign = jso.getString("sign");
						// Every field is read with getString or getInt, so a reply missing any of
						// them throws. The catch then shows the failure toast and the activity
						// stays open.
						int version = jso.getInt("version");
						String download = jso.getString("download");
						String edition = jso.getString("edition");
						String force = jso.getString("force");
						String user = jso.getString("user");
						// The user is saved twice: once as the current user in UserInfo, and once
						// in the stored account list through saveAccount, before exit passes the
						// same values back to the caller.
						UserInfo.setUserInfo(cfg, user, token, userid);
						saveAccount(user, token, userid);
						exit("success", userid, token, time, sign, version, download, edition, force);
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

		// Handles the reply the same way as the login case, differing only in the toast text.
		case REGESTER_CODE:
			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				String jsondata = param[1].toString();
				try {
					JSONObject jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					if (code.equals("success")) {
						ToastView.toastInfo(mContext, "注册成功");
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
						saveAccount(user, token, userid);
						exit("success", userid, token, time, sign, version, download, edition, force);
					} else {
						String msg = jso.getString("msg");
						ToastView.toastInfo(mContext, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastView.toastInfo(mContext, "注册失败");
				}
			}
			break;

		// Reached when the request fails at the network level. Only a toast is shown, and the
		// activity stays open.
		case ERROR:
			ToastView.toastInfo(mContext, "网络中断,请检查网络！");
			break;
		default:
			break;

		}
	}

	/**
	 * Keeps a stored list of accounts with no duplicate names, with the latest login at the end.
	 * For example, a stored [a, b] followed by a login as a becomes [b, a] holding a's new token.
	 * An empty userName stores nothing.
	 */
	private void saveAccount(String userName, String token, String userid) {
		if (TextUtils.isEmpty(userName)) {
			return;
		}
		String account = UserInfo.getAccount(cfg);
		if (!TextUtils.isEmpty(account)) {
			int pos = -1;
			ArrayList<Account> list = AccountParse.stringToList(account);
			for (int i = 0; i < list.size(); i++) {
				// Names are compared exactly, so accounts that differ only in case are kept as
				// separate entries.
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
			// Runs when nothing has been stored yet, and starts a new list that holds only this
			// account.
			ArrayList<Account> list = new ArrayList<Account>();
			list.add(new Account(token, userName, userid));
			UserInfo.setAccount(cfg, AccountParse.listToString(list));
		}

	}
}
