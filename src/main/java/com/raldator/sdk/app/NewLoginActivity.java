/*
 * Runs an SDK login screen. On creation it first fetches a global config if BaseAPI.API_URL is
 * unset, then tries a silent login with the stored token; if there is none, it shows either the
 * last-used account (the "footprint") or a menu of tourist, mobile and account logins. Each
 * request puts game, time and an MD5 sign into the shared input map and hands it to LoginAPI with
 * a request code, and refresh dispatches the reply on that code. A successful login stores the
 * user and the account list, may show a binding prompt chosen by the auth value, and ends in exit,
 * which sets the activity result, finishes, and posts the same intent on EventBus. A popup of
 * stored accounts reports selections and deletions back through handleMessage, with what 1 for
 * select and what 2 for delete.
 */
package com.raldator.sdk.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldator.sdk.app.adapter.OptionsAdapter;
import com.raldator.sdk.app.api.BaseAPI;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.model.Account;
import com.raldator.sdk.app.model.MessageEvent;
import com.raldator.sdk.app.util.AccountParse;
import com.raldator.sdk.app.util.ApiCrypter;
import com.raldator.sdk.app.util.ChannelUtil;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.MD5Util;
import com.raldator.sdk.app.util.NoticeFloatingLayer;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class NewLoginActivity extends Activity implements Handler.Callback, Constants, Base {
	private ConfigUtil cfg;
	private LoginAPI api = null;
	/**
	 * Request parameters; each request method replaces this with a fresh map from getBaseMap
	 * before filling it.
	 */
	private Map<String, String> input = null;

	private Context mContext;
	private FrameLayout raldator_login_fl;
	private RelativeLayout raldator_login_menu_rl, raldator_login_footprint_rl;
	private AlertDialog mDialog, mDialog2;
	/**
	 * Saved by dialog2 so onActivityResult can still finish the login with these values if binding
	 * does not succeed.
	 */
	private String state, userid, token, time, sign, download, edition, force;
	private int version;
	/**
	 * Request codes are passed to LoginAPI and come back as param[0] in refresh, which selects the
	 * reply branch by them.
	 */
	private static final int TOKEN_LOGIN_REQUEST = 1200;
	private static final int ACCOUNT_LOGIN_REQUEST = 1201;
	private static final int API_REQUEST = 1202;
	private static final int TOURIST_LOGIN_REQUEST = 1203;
	/** 获取上次登录的账号 */
	private Button raldator_login_footprint_btn;
	/** 显示上次登录 */
	private TextView raldator_login_footprint_tv;
	/** 存放用户名 */
	private String mUserName;
	/**
	 * Credentials of the account shown in the footprint; getToken sends these, and handleMessage
	 * changes them when another stored account is picked or deleted.
	 */
	private String mToken;
	private String mUserid;

	/**
	 * True while the login menu has been opened over the footprint via "more"; the back key uses
	 * it to return to the footprint instead of exiting.
	 */
	private boolean isMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Resources are looked up by name against the application context, while the dialogs below
		// are built from the activity itself.
		mContext = this.getApplicationContext();
		setContentView(Util.getIdByName(mContext, "layout", "raldator_login"));

		// init must run before initListener, which sets a listener on
		// raldator_login_footprint_btn; that field is only assigned in init.
		init();
		initListener();

		api = new LoginAPI();

		// cfg and api must exist before getApi or loadData, since both read stored data or send
		// requests through them.
		if (null == cfg)
			cfg = ConfigUtil.ins(mContext);
		// API_URL is static and is set by the API_REQUEST reply, so once a config fetch succeeds,
		// later screens skip it and go straight to loadData.
		if (null == BaseAPI.API_URL) {
			getApi();
		} else {
			loadData();
		}
	}

	/**
	 * Chooses between the visible login screen (no stored token) and a silent token login whose
	 * reply arrives as TOKEN_LOGIN_REQUEST.
	 */
	private void loadData() {
		final String token = UserInfo.getToken(cfg);
		final String username = UserInfo.getUsername(cfg);
		final String userid = UserInfo.getUserid(cfg);
		if (TextUtils.isEmpty(token)) {
			verify();
		} else {
			getStoredToken(token, username, userid);
		}
	}

	/**
	 * Shows the login frame and reloads the stored accounts. The last entry counts as the most
	 * recent, because saveAccount appends after removing any duplicate: stored [a, b] followed by
	 * a login as a gives [b, a], so the footprint shows a. With no stored accounts, the menu is
	 * shown instead.
	 */
	private void verify() {
		raldator_login_fl.setVisibility(View.VISIBLE);
		initDatas();
		if (datas.size() > 0) {
			mUserName = datas.get(datas.size() - 1).getAccount();
			mToken = datas.get(datas.size() - 1).getToken();
			mUserid = datas.get(datas.size() - 1).getUserid();
			raldator_login_menu_rl.setVisibility(View.GONE);
			raldator_login_footprint_rl.setVisibility(View.VISIBLE);
			raldator_login_footprint_tv.setText(mUserName);
		} else {
			raldator_login_menu_rl.setVisibility(View.VISIBLE);
			raldator_login_footprint_rl.setVisibility(View.GONE);
		}
	}

	/**
	 * Tourist confirmation. Any previous instance is dismissed first, so only one is ever showing;
	 * btn1 just closes it, and btn2 closes it and starts the tourist login.
	 */
	private void dialog() {
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		// The custom layout is set on the window after show(), replacing the dialog's content; the
		// buttons are then looked up in that window.
		mDialog.getWindow().setContentView(Util.getIdByName(mContext, "layout", "raldator_dialog"));
		mDialog.getWindow().findViewById(Util.getIdByName(mContext, "id", "raldator_dialog_btn1"))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
		mDialog.getWindow().findViewById(Util.getIdByName(mContext, "id", "raldator_dialog_btn2"))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						getTourist();
					}
				});
	}

	/**
	 * Post-login prompt to bind identity or phone. The values are copied into fields so that
	 * onActivityResult can replay them when the bind activity does not return success.
	 */
	private void dialog2(final String state, final String userid, final String token, final String time,
			final String sign, final int version, final String download, final String edition,
			final boolean isTra, final int auth, final String force) {
		this.state = state;
		this.userid = userid;
		this.token = token;
		this.time = time;
		this.sign = sign;
		this.version = version;
		this.download = download;
		this.edition = edition;
		this.force = force;
		
		raldator_login_footprint_rl.setVisibility(View.GONE);
		if (mDialog2 != null && mDialog2.isShowing()) {
			mDialog2.dismiss();
		}
		mDialog2 = new AlertDialog.Builder(this).create();
		mDialog2.show();
		// Not cancelable, so the user has to pick one of the two buttons.
		mDialog2.setCancelable(false);
		mDialog2.getWindow().setContentView(Util.getIdByName(mContext, "layout", "raldator_dialog2"));

		TextView raldator_dialog2_tv = (TextView) mDialog2.getWindow()
				.findViewById(Util.getIdByName(mContext, "id", "raldator_dialog2_tv"));
		// auth 1 gives the identity text and auth 2 the phone text. Any other value closes the
		// dialog and exits at once; the listeners below are still attached to the closed dialog.
		if (auth == 1) {
			raldator_dialog2_tv.setText("按照政府部门关于实名注册的要求，在您未绑定有效身份信息之前，帐号无法充值，敬请谅解。");
		} else if (auth == 2) {
			raldator_dialog2_tv.setText("为保障你的游戏数据安全，请尽快绑定一个手机账号，以免因刷机等原因导致游戏数据丢失！");
		} else {
			mDialog2.dismiss();
			exit("success", userid, token, time, sign, version, download, edition, force);
		}
		mDialog2.getWindow().findViewById(Util.getIdByName(mContext, "id", "raldator_dialog2_btn1"))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog2.dismiss();
						exit("success", userid, token, time, sign, version, download, edition, force);
					}
				});
		// The bind button opens BoundActivity. BA is "tra" when isTra is set (the silent token
		// path) and "transparent" otherwise; B is "card" for auth 1 and "phone" for auth 2. The
		// result returns under REQUEST_CODE_BIND.
		mDialog2.getWindow().findViewById(Util.getIdByName(mContext, "id", "raldator_dialog2_btn2"))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog2.dismiss();
						Intent intent = new Intent(mContext, BoundActivity.class);
						if (isTra) {
							intent.putExtra("BA", "tra");
						} else {
							intent.putExtra("BA", "transparent");
						}
						if (auth == 1) {
							intent.putExtra("B", "card");
						} else if (auth == 2) {
							intent.putExtra("B", "phone");
						}
						startActivityForResult(intent, REQUEST_CODE_BIND);
					}
				});
	}

	/**
	 * Wires the three menu entries, the "more" switch and the footprint login button. Mobile and
	 * account logins run in their own activities and report back through onActivityResult.
	 */
	private void initListener() {
		findViewById(Util.getIdByName(mContext, "id", "raldator_login_menu_ll1")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog();
					}
				});
		findViewById(Util.getIdByName(mContext, "id", "raldator_login_menu_ll2")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(mContext, MobileAccountActivity.class), REQUEST_CODE_MOBILE);
					}
				});
		findViewById(Util.getIdByName(mContext, "id", "raldator_login_menu_ll3")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(mContext, RaldatorAccountActivity.class), REQUEST_CODE_ACCOUNT);
					}
				});
		// Swaps the footprint for the full menu and records this in isMore so that back can undo
		// it.
		findViewById(Util.getIdByName(mContext, "id", "raldator_login_footprint_more")).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						isMore = true;
						raldator_login_menu_rl.setVisibility(View.VISIBLE);
						raldator_login_footprint_rl.setVisibility(View.GONE);
					}
				});
		// Logs in as the footprint account currently selected (mUserid and mToken), with the reply
		// handled as ACCOUNT_LOGIN_REQUEST.
		raldator_login_footprint_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getToken();
			}
		});
	}

	/**
	 * View ids come from resource names through Util.getIdByName. raldator_login_footprint_rl_
	 * later anchors the account popup and supplies its width.
	 */
	private void init() {
		raldator_login_fl = (FrameLayout) findViewById(Util.getIdByName(mContext, "id", "raldator_login_fl"));
		raldator_login_menu_rl = (RelativeLayout) findViewById(Util.getIdByName(mContext, "id",
				"raldator_login_menu_rl"));
		raldator_login_footprint_rl = (RelativeLayout) findViewById(Util.getIdByName(mContext, "id",
				"raldator_login_footprint_rl"));
		raldator_login_footprint_btn = (Button) findViewById(Util.getIdByName(mContext, "id",
				"raldator_login_footprint_btn"));
		raldator_login_footprint_tv = (TextView) findViewById(Util.getIdByName(mContext, "id",
				"raldator_login_footprint_tv"));
		raldator_login_footprint_rl_ = (RelativeLayout) findViewById(Util.getIdByName(mContext, "id",
				"raldator_login_footprint_rl_"));
	}

	/**
	 * Ends the screen. Only state "success" carries the login data, with the token stored under
	 * the key "msg"; any other state sends just data=error. The same intent is returned with
	 * RESULT_CODE_LOGIN and also posted on EventBus with 0 as its second argument.
	 */
	private void exit(String state, String userid, String token, String time, String sign, int version,
			String download, String edition, String force) {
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
		setResult(RaldatorProxy.RESULT_CODE_LOGIN, intent);
		finish();

		EventBus.getDefault().post(new MessageEvent(intent, 0));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here: it closes the menu opened by "more" if there is one, and
		// otherwise ends the login with an error result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isMore) {
				isMore = false;
				raldator_login_menu_rl.setVisibility(View.GONE);
				raldator_login_footprint_rl.setVisibility(View.VISIBLE);
			} else {
				exit("error", null, null, null, null, 0, null, null, null);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Left empty, so the default back handling does not finish the activity; back is dealt with in
	 * onKeyDown.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Relays results from the child screens. For account and mobile logins, only "success" ends
	 * this screen; anything else leaves it open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_ACCOUNT && resultCode == RESULT_CODE_ACCOUNT
				|| requestCode == REQUEST_CODE_MOBILE && resultCode == RESULT_CODE_MOBILE) {
			if (data.getStringExtra("data").equals("success")) {
				String userid = data.getStringExtra("userid");
				String token = data.getStringExtra("msg");
				String time = data.getStringExtra("time");
				String sign = data.getStringExtra("sign");
				int version = data.getIntExtra("version", 0);
				String download = data.getStringExtra("download");
				String edition = data.getStringExtra("edition");
				String force = data.getStringExtra("force");
				exit("success", userid, token, time, sign, version, download, edition, force);
			}
		}
		// For binding, success relays the data returned by the bind screen. Otherwise the login
		// values saved by dialog2 are used, so an already successful login still completes without
		// the binding.
		if (requestCode == REQUEST_CODE_BIND && resultCode == RESULT_CODE_BIND) {
			if (data.getStringExtra("data").equals("success")) {
				String userid = data.getStringExtra("userid");
				String token = data.getStringExtra("msg");
				String time = data.getStringExtra("time");
				String sign = data.getStringExtra("sign");
				int version = data.getIntExtra("version", 0);
				String download = data.getStringExtra("download");
				String edition = data.getStringExtra("edition");
				String force = data.getStringExtra("force");
				exit("success", userid, token, time, sign, version, download, edition, force);
			} else {
				exit(state, userid, token, time, sign, version, download, edition, force);
			}
		}
	}

	/**
	 * A new map per request, so parameters from one request, such as device or inv, never carry
	 * over to the next.
	 */
	private Map<String, String> getBaseMap() {
		return new HashMap<String, String>();
	}

	/**
	 * Stored accounts with the oldest first and the newest last. OptionsAdapter shows this list
	 * and handleMessage indexes into it.
	 */
	private ArrayList<Account> datas = new ArrayList<Account>();

	private RelativeLayout raldator_login_footprint_rl_;
	private ImageView raldator_login_footprint_open;
	private PopupWindow selectPopupWindow;
	private OptionsAdapter optionsAdapter;
	/**
	 * Becomes true once the first window focus has built the popup; initDatas also checks it to
	 * know whether the popup must be rebuilt.
	 */
	private boolean isFlag = false;
	private Handler mHandler;

	/**
	 * The popup is built here, once, rather than in onCreate, because its width comes from
	 * getWidth() of the anchor view, which is 0 until layout has happened.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!isFlag) {
			initWedget();
			isFlag = true;
		}
	}

	private void initWedget() {
		// The handler is created on the UI thread, so messages from the adapter reach
		// handleMessage on that thread.
		mHandler = new Handler(this);
		raldator_login_footprint_open = (ImageView) findViewById(Util.getIdByName(mContext, "id",
				"raldator_login_footprint_open"));
		raldator_login_footprint_open.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The arrow opens the popup only when at least one account is stored.
				if (isFlag && datas.size() > 0) {
					popupWindwShowing();
				}
			}
		});
		initPopuWindow();
	}

	/** 初始化弹出窗口 */
	@SuppressLint("InflateParams")
	private void initPopuWindow() {
		// The arrow is shown only for two or more accounts, since a single account leaves nothing
		// to switch to.
		if (datas.size() > 1) {
			raldator_login_footprint_open.setVisibility(View.VISIBLE);
		} else {
			raldator_login_footprint_open.setVisibility(View.GONE);
		}
		View loginwindow = LayoutInflater.from(mContext).inflate(
				Util.getIdByName(mContext, "layout", "raldator_login_popup"), null);
		ListView listView = (ListView) loginwindow.findViewById(Util.getIdByName(mContext, "id", "raldator_login_po_lv"));

		optionsAdapter = new OptionsAdapter(mContext, mHandler, datas);
		listView.setAdapter(optionsAdapter);
		// A focusable popup as wide as the anchor. A background drawable is set together with
		// outside-touchable so that touches outside the popup close it.
		selectPopupWindow = new PopupWindow(loginwindow, raldator_login_footprint_rl_.getWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		selectPopupWindow.setOutsideTouchable(true);
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	private void popupWindwShowing() {
		if (selectPopupWindow != null) {
			// Drops the list 2 pixels below the anchor.
			selectPopupWindow.showAsDropDown(raldator_login_footprint_rl_, 0, 2);
		}
	}

	private void dismiss() {
		if (selectPopupWindow != null) {
			selectPopupWindow.dismiss();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		Bundle data;
		switch (msg.what) {
		case 1:
			data = msg.getData();
			int selIndex = data.getInt("selIndex");
			mUserName = datas.get(selIndex).getAccount();
			mToken = datas.get(selIndex).getToken();
			mUserid = datas.get(selIndex).getUserid();
			raldator_login_footprint_tv.setText(mUserName);
			dismiss();
			break;
		case 2:
			data = msg.getData();
			int delIndex = data.getInt("delIndex");
			datas.remove(delIndex);
			optionsAdapter.notifyDataSetChanged();
			if (datas.size() == 1) { // 第一条的时候删除不弹窗了
				dismiss();
				raldator_login_footprint_open.setVisibility(View.GONE);
				mUserName = datas.get(0).getAccount();
				mToken = datas.get(0).getToken();
				mUserid = datas.get(0).getUserid();
				raldator_login_footprint_tv.setText(mUserName);
			}
			deleteAccount();
			break;
		}
		return false;
	}

	/**
	 * Replaces datas with the parsed stored string. When nothing is stored, the cleared list
	 * stays.
	 */
	private void initDatas() {
		datas.clear();
		String account = UserInfo.getAccount(cfg);
		if (!TextUtils.isEmpty(account)) {
			datas = AccountParse.stringToList(account);
		}
		if (isFlag) { // 窗口已先获得焦点：弹出列表是按空列表建的，布局后按读出的账号重建
			raldator_login_footprint_rl_.post(new Runnable() {
				@Override
				public void run() {
					initPopuWindow();
				}
			});
		}
	}

	/**
	 * Keeps one entry per account name, with the newest last. An existing entry is removed and the
	 * new one appended with the fresh token. Example: stored [a, b, c], save b gives [a, c, b]. An
	 * empty account name leaves the stored list unchanged.
	 */
	private void saveAccount(String account, String token, String userid) {
		if (TextUtils.isEmpty(account))
			return;
		String userData = UserInfo.getAccount(cfg);
		int pos = -1; // 存放相同的位置
		if (!TextUtils.isEmpty(userData)) {
			ArrayList<Account> list = AccountParse.stringToList(userData);
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getAccount().equals(account)) {
					pos = i;
					break;
				}
			}
			if (pos != -1) {
				list.remove(pos);
			}
			list.add(new Account(token, account, userid));
			UserInfo.setAccount(cfg, AccountParse.listToString(list));
		} else {
			ArrayList<Account> list = new ArrayList<Account>();
			list.add(new Account(token, account, userid));
			UserInfo.setAccount(cfg, AccountParse.listToString(list));
		}
	}

	/**
	 * Writes the current in-memory list over the stored one, so popup deletions persist.
	 */
	private void deleteAccount() {
		String newData = AccountParse.listToString(datas);
		UserInfo.setAccount(cfg, newData);
	}

	/** 请求免登录获取token */
	private void getToken() {
		// One time value goes into the time parameter, the encrypted device JSON and the sign, so
		// all three carry the same value.
		String time = Util.getTimeMillis();
		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("userid", mUserid);
		input.put("time", time);
		String device = Util.getUUID(this);
		if (!TextUtils.isEmpty(device)) {
			try {
				JSONObject jso = new JSONObject();
				jso.put("device", device);
				jso.put("time", time);
				// The device id and time are encrypted with MD5(mkey) and 16 characters of
				// MD5(game). If this throws, the device parameter is simply omitted.
				String deviceText = ApiCrypter.encrypt(jso.toString(), MD5Util.MD5(RaldatorProxy.mkey),
						MD5Util.MD5(RaldatorProxy.mgame).substring(8, 24));
				input.put("device", deviceText);
			} catch (Exception e) {
			}
		}
		input.put("token", mToken);
		// The sign covers game, userid, time, the raw device id, token and key, joined in this
		// order; changing the order or any field changes the digest.
		input.put("sign",
				MD5Util.MD5(RaldatorProxy.mgame + mUserid + time + device + mToken + RaldatorProxy.mkey));

		api.sign(input, this, ACCOUNT_LOGIN_REQUEST, this);
	}

	/** 请求免登录 */
	private void getStoredToken(String token, String username, String userid) {
		String time = Util.getTimeMillis();
		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("userid", userid);
		input.put("time", time);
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
		input.put("token", token);
		input.put("sign",
				MD5Util.MD5(RaldatorProxy.mgame + userid + time + device + token + RaldatorProxy.mkey));

		api.sign(input, this, TOKEN_LOGIN_REQUEST, this);
	}

	/** 获取全局配置 */
	private void getApi() {
		String time = Util.getTimeMillis();
		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("time", time);
		// When a channel is present, it is sent as inv and joins the sign between time and key;
		// otherwise the sign is MD5(game + time + key).
		String inv = ChannelUtil.getChannel(this);
		if (!TextUtils.isEmpty(inv)) {
			input.put("inv", inv);
			input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + time + inv + RaldatorProxy.mkey));
		} else {
			input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + time + RaldatorProxy.mkey));
		}

		api.api(input, this, API_REQUEST, this);
	}

	/** 请求游客登录 */
	private void getTourist() {
		String time = Util.getTimeMillis();
		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("time", time);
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
		String inv = ChannelUtil.getChannel(this);
		if (!TextUtils.isEmpty(inv)) {
			input.put("inv", inv);
			// The tourist sign adds the raw device id after time, and inv before the key when a
			// channel exists.
			input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + time + device + inv + RaldatorProxy.mkey));
		} else {
			input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + time + device + RaldatorProxy.mkey));
		}

		api.tourist(input, this, TOURIST_LOGIN_REQUEST, this);
	}

	@Override
	public void refresh(Object... param) {
		// param[0] is the request code passed to LoginAPI, and param[1] is the reply text, which
		// must be a String to be parsed.
		int flag = (Integer) param[0];
		JSONObject jso;
		switch (flag) {
		case TOKEN_LOGIN_REQUEST:
			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				String jsondata = param[1].toString();
				try {
					jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					// Every success field is read with getString or getInt, so a missing one
					// throws and falls into the catch, which shows the login screen as if the
					// token had expired.
					if (code.equals("success")) {
						// 获取到返回的数据，进行判断并返回
						String userid = jso.getString("userid");
						String token = jso.getString("msg");
						String time = jso.getString("time");
						String sign = jso.getString("sign");
						int version = jso.getInt("version");
						String download = jso.getString("download");
						String edition = jso.getString("edition");
						String force = jso.getString("force");
						final String user = jso.getString("user");
						// 存放userinfo+token+userid
						UserInfo.setUserInfo(cfg, user, token, userid);
						// 保存 account+token+userid
						saveAccount(user, token, userid);
						// notice is optional; when it is absent, any previous notice is cleared to
						// null.
						try {
							NoticeFloatingLayer.mNotice = jso.getString("notice");
						} catch (Exception e) {
							NoticeFloatingLayer.mNotice = null;
						}
						int auth = jso.getInt("auth");
						// auth 0 finishes immediately. Other values go through dialog2 with isTra
						// true, marking the silent token path.
						if (auth == 0) {
							exit("success", userid, token, time, sign, version, download, edition, force);
						} else {
							dialog2("success", userid, token, time, sign, version, download, edition, true,
									auth, force);
						}
					} else {
						verify();// token过期
					}
				} catch (Exception e) {
					e.printStackTrace();
					verify();// token过期
				}
			}
			break;
		case ACCOUNT_LOGIN_REQUEST:
			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				String jsondata = param[1].toString();
				try {
					jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					// Same success handling as the token login, plus a toast, with isTra false. A
					// server failure or an unreadable reply shows the menu and hides the footprint
					// so the user can choose another login.
					if (code.equals("success")) {
						// 获取到返回的数据，进行判断并返回
						ToastView.toastInfo(mContext, "登录成功");
						String userid = jso.getString("userid");
						String token = jso.getString("msg");
						String time = jso.getString("time");
						String sign = jso.getString("sign");
						int version = jso.getInt("version");
						String download = jso.getString("download");
						String edition = jso.getString("edition");
						String force = jso.getString("force");
						final String user = jso.getString("user");
						// 存放userinfo+token+userid
						UserInfo.setUserInfo(cfg, user, token, userid);
						// 保存 account+token+userid
						saveAccount(user, token, userid);

						try {
							NoticeFloatingLayer.mNotice = jso.getString("notice");
						} catch (Exception e) {
							NoticeFloatingLayer.mNotice = null;
						}
						int auth = jso.getInt("auth");
						if (auth == 0) {
							exit("success", userid, token, time, sign, version, download, edition, force);
						} else {
							dialog2("success", userid, token, time, sign, version, download, edition, false,
									auth, force);
						}
					} else {
						ToastView.toastInfo(mContext, jso.getString("msg"));
						raldator_login_menu_rl.setVisibility(View.VISIBLE);
						raldator_login_footprint_rl.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastView.toastInfo(mContext, "账户过期，去重新登录吧");
					raldator_login_menu_rl.setVisibility(View.VISIBLE);
					raldator_login_footprint_rl.setVisibility(View.GONE);
				}
			}
			break;
		case API_REQUEST:
			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				String jsondata = param[1].toString();
				try {
					jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					// On success, the returned msg becomes the API base URL and the name is stored
					// as well. loadData runs on success, on failure and on a parse error, so login
					// goes on either way; if API_URL is still null, the next onCreate fetches the
					// config again.
					if (code.equals("success")) {
						// 获取到返回的数据，进行判断并返回
						String msg = jso.getString("msg");
						BaseAPI.API_URL = msg;
						BaseAPI.NAME = jso.getString("name");
					}
					loadData(); // 尝试免登录
				} catch (Exception e) {
					e.printStackTrace();
					loadData(); // 尝试免登录
				}
			}

			break;
		case TOURIST_LOGIN_REQUEST:
			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				String jsondata = param[1].toString();
				try {
					jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					// Tourist success stores the account and exits directly, without the notice or
					// auth prompt. On failure only the server message is toasted and the screen
					// stays open.
					if (code.equals("success")) {
						// 获取到返回的数据，进行判断并返回
						ToastView.toastInfo(mContext, "登录成功");
						String userid = jso.getString("userid");
						String token = jso.getString("msg");
						String time = jso.getString("time");
						String sign = jso.getString("sign");
						int version = jso.getInt("version");
						String download = jso.getString("download");
						String edition = jso.getString("edition");
						String force = jso.getString("force");
						final String user = jso.getString("user");
						// 存放userinfo+token+userid
						UserInfo.setUserInfo(cfg, user, token, userid);
						// 保存 account+token+userid
						saveAccount(user, token, userid);

						exit("success", userid, token, time, sign, version, download, edition, force);
					} else {
						ToastView.toastInfo(mContext, jso.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case ERROR:
			// Network failure only shows a toast; the screen stays as it is so the user can retry.
			ToastView.toastInfo(mContext, "网络中断,请检查网络！");
			break;
		default:
			break;
		}
	}
}
