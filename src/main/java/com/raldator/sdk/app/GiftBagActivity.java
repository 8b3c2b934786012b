/*
 * Shows a full-screen panel that slides in from the left and offers three switchable sections: the
 * gift package list, an account/sign-in section and a support contact section. When the slide-in
 * finishes, it requests the package list through LoginAPI, and the reply comes back through
 * refresh, keyed by PGE_REQUEST_CODE. Tapping a package's button requests that gift; a successful
 * reply is shown in an overlay dialog added to the root view. Back key, left fling and outside
 * taps all run the slide-out animation, whose end finishes the activity. isAnimationOut and
 * isDialog are shared between these handlers to decide what a back press or fling does.
 */
package com.raldator.sdk.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldator.sdk.app.api.BaseAPI;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.model.MessageEvent;
import com.raldator.sdk.app.model.Package;
import com.raldator.sdk.app.util.ApiCrypter;
import com.raldator.sdk.app.util.AppInfo;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.MD5Util;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class GiftBagActivity extends Activity implements Base {

	/**
	 * Root of the inflated layout; it is cast to ViewGroup to add and remove the dialog overlay,
	 * so the layout's root must be a ViewGroup.
	 */
	private View mView;

	/**
	 * isAnimationOut is true from the start of the slide-out until its end, so repeated back
	 * presses, flings or taps do not restart it; isDialog is true while the dialog overlay is
	 * attached.
	 */
	private boolean isAnimationOut = false,isDialog = false;
	private TranslateAnimation animationIn, animationOut;
	private GestureDetector gesture;

	private LinearLayout mMenuLl2,mMenuLl3,mMenuLl4,mLl;
	private TextView hintTv;
	private View mDialogView;

	private ConfigUtil cfg;
	private LoginAPI api = null;
	/**
	 * Rebuilt from an empty map on every request by getPackage and getGift, so parameters from an
	 * earlier request are never carried over.
	 */
	private Map<String, String> input = null;

	/**
	 * Request codes passed to LoginAPI and returned as param[0] of refresh to tell the two replies
	 * apart.
	 */
	public static final int PGE_REQUEST_CODE = 31;
	public static final int GIFT_REQUEST_CODE = 32;

	private ArrayList<Package> mList = new ArrayList<Package>();

	public Context mContext;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		// The layout and all ids are resolved by name at runtime rather than through R constants.
		// The root starts hidden; init makes it visible just before starting the slide-in.
		mView = View.inflate(mContext, Util.getIdByName(getApplication(), "layout", "raldator_gift_bag"), null);
		mView.setVisibility(View.GONE);
		this.setContentView(mView);
		// init must run before initListener, because initAnimation inside init creates the two
		// animations that initListener attaches listeners to.
		init();
		initListener();

		try {
			if (BaseAPI.NAME != null) {
				// NAME is expected as name@qq@phone, filling the three support fields in order.
				// With only "a@b", the name and QQ are set, then s[2] throws, the catch swallows
				// it and tel keeps its default.
				String[] s = BaseAPI.NAME.split("@");
				TextView nameTv = (TextView) findViewById(Util.getIdByName(getApplication(), "id", "raldator_menu_2_tv"));
				nameTv.setText(s[0]);
				TextView nameQQ = (TextView) findViewById(Util.getIdByName(getApplication(), "id", "raldator_menu_4_qq"));
				nameQQ.setText("客服QQ：" + s[1]);
				TextView namePhone = (TextView) findViewById(Util.getIdByName(getApplication(), "id", "raldator_menu_4_phone"));
				tel = s[2];
				namePhone.setText("客服电话：" + tel);
			}
		} catch (Exception e) {
		}
	}
	
	private void initBagDialog(){
		mDialogView = View.inflate(mContext, Util.getIdByName(getApplication(), "layout", "raldator_gb_dialog"), null);
		// A click listener with no action makes the overlay clickable, so touches on it are
		// consumed instead of reaching the views beneath, such as the area whose tap closes the
		// panel.
		mDialogView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		mDialogView.findViewById(Util.getIdByName(getApplication(), "id", "raldator_dia_close")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeBagDialog();
			}
		});
	}
	
	private void closeBagDialog(){
		isDialog = false;
		ViewGroup vg = (ViewGroup) mView;
		vg.removeView(mDialogView);
	}
	
	/**
	 * mDialogView is one reused view, and a view can have only one parent, so closeBagDialog must
	 * remove it before it is added again. The copy listener is replaced on every show so it copies
	 * the current code.
	 */
	private void showBagDialog(String infoS,String methodsS,final String numberS){
		isDialog = true;
		ViewGroup vg = (ViewGroup) mView;
		TextView info = (TextView) mDialogView.findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_dia_info"));
		TextView methods = (TextView) mDialogView.findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_dia_methods"));
		TextView number = (TextView) mDialogView.findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_dia_number"));
		Button copy = (Button) mDialogView.findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_dia_copy"));

		info.setText(infoS);
		methods.setText(methodsS);
		number.setText(numberS);
		copy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ToastView.toastInfo(mContext, "兑换码已复制");
				onCopy(numberS);
			}
		});
		vg.addView(mDialogView);
	}

	/**
	 * 复制
	 * @param number
	 */
	private void onCopy(String number) {
		// Uses the older android.text.ClipboardManager, whose setText stores plain text.
		ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(number); // 复制
	}
	
	private void initAnimation() {
		// Both animations move horizontally by one screen width over 300 ms. On a 1080-pixel-wide
		// screen, the slide-in starts at x = -1080 and ends at 0, and the slide-out reverses it.
		int width = mContext.getResources().getDisplayMetrics().widthPixels;
		animationIn = new TranslateAnimation(-width, 0, 0, 0);
		animationIn.setDuration(300);
		animationOut = new TranslateAnimation(0, -width, 0, 0);
		animationOut.setDuration(300);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The gesture detector only sees touches that reach the activity, i.e. those not consumed
		// by a clickable child view.
		gesture.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	/**
	 * Left empty because the back key is consumed earlier in onKeyDown, which returns true for
	 * KEYCODE_BACK.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the dialog first if it is open; otherwise it starts the slide-out, which
		// finishes the activity when it ends.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isDialog){
				closeBagDialog();
			}else {
				if(!isAnimationOut){
					mView.startAnimation(animationOut);
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initListener() {

		animationIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The gift list section is the one shown once the panel has slid in, and the list
				// is fetched only at this point.
				mMenuLl2.setVisibility(View.GONE);
				mMenuLl3.setVisibility(View.VISIBLE);
				mMenuLl4.setVisibility(View.GONE);
				getPackage();
			}
		});

		animationOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				isAnimationOut = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimationOut = false;
				// The animation is cleared and the view hidden before finish so the panel does not
				// reappear in its resting position while the activity closes.
				mView.clearAnimation();
				mView.setVisibility(View.GONE);
				exit();
			}
		});

		gesture = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling whose vertical travel is over 200 pixels is consumed with no action, so
				// diagonal or vertical swipes never close the panel.
				if (Math.abs(e2.getRawY() - e1.getRawY()) > 200) {
					return true;
				}

				// 左滑
				if (e1.getRawX() - e2.getRawX() > 150) {
					if (!isAnimationOut) {
						mView.startAnimation(animationOut);
					}
					return true;
				}

				// 右滑
				if (e2.getRawX() - e1.getRawX() > 150) {
					return true;
				}
				return super.onFling(e1, e2, velocityX, velocityY);
			}
		});

		findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_rl")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isAnimationOut) {
					mView.startAnimation(animationOut);
				}
			}
		});

		findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_iv")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isAnimationOut) {
					mView.startAnimation(animationOut);
				}
			}
		});
		
		findViewById(Util.getIdByName(getApplication(), "id", "raldator_share_ll")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String userid = UserInfo.getUserid(cfg);
				String time = Util.getTimeMillis();
				String device = Util.getUUID(GiftBagActivity.this);
				String token = UserInfo.getToken(cfg);
				String deviceText = "";
				// The sign is an encrypted JSON of userid, time, device and token. The key is the
				// MD5 of mkey, and the third argument is the 16 characters at positions 8 to 23 of
				// the MD5 of mgame. If the device id is empty or encryption throws, sign stays
				// empty and the URL is still opened.
				if (!TextUtils.isEmpty(device)) {
					try {
						JSONObject jso = new JSONObject();
						jso.put("userid", userid);
						jso.put("time", time);
						jso.put("device", device);
						jso.put("token", token);
						deviceText = ApiCrypter.encrypt(jso.toString(), MD5Util.MD5(RaldatorProxy.mkey), MD5Util.MD5(RaldatorProxy.mgame).substring(8, 24));
					} catch (Exception e) {
					}
				}
				String url = BaseAPI.getAbsoluteUrl("/login/sign.html") + "?game=" + RaldatorProxy.mgame + "&sign=" + deviceText;
				Intent intent = new Intent();
				// Opened with ACTION_VIEW, so an external handler such as a browser shows the
				// page, and no result comes back.
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(url);
				intent.setData(content_url);
				startActivity(intent);
			}
		});
		
		findViewById(Util.getIdByName(getApplication(), "id", "raldator_sa_ll")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String userid = UserInfo.getUserid(cfg);
				String time = Util.getTimeMillis();
				String device = Util.getUUID(GiftBagActivity.this);
				String token = UserInfo.getToken(cfg);
				String type = "user";
				String deviceText = "";
				if (!TextUtils.isEmpty(device)) {
					try {
						JSONObject jso = new JSONObject();
						jso.put("userid", userid);
						jso.put("time", time);
						jso.put("device", device);
						jso.put("token", token);
						// Same payload as the share button, plus type "user". The page opens in
						// the SDK's own web view with request code 1000, and its result is handled
						// in onActivityResult.
						jso.put("type", type);
						deviceText = ApiCrypter.encrypt(jso.toString(), MD5Util.MD5(RaldatorProxy.mkey), MD5Util.MD5(RaldatorProxy.mgame).substring(8, 24));
					} catch (Exception e) {
					}
				}
				String url = BaseAPI.getAbsoluteUrl("/login/sign.html") + "?game=" + RaldatorProxy.mgame + "&sign=" + deviceText;
				Intent intent = new Intent(mContext, RaldatorWebViewActivity.class);
				intent.putExtra("flag", 4);
				intent.putExtra("url", url);
				startActivityForResult(intent, 1000);
			}
		});
		
		findViewById(Util.getIdByName(getApplication(), "id", "raldator_attent_ll")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The three section buttons each make exactly one of mMenuLl2, mMenuLl3 and
				// mMenuLl4 visible and hide the other two.
				mMenuLl2.setVisibility(View.VISIBLE);
				mMenuLl3.setVisibility(View.GONE);
				mMenuLl4.setVisibility(View.GONE);
			}
		});
		
		findViewById(Util.getIdByName(getApplication(), "id", "raldator_g_ll")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMenuLl2.setVisibility(View.GONE);
				mMenuLl3.setVisibility(View.VISIBLE);
				mMenuLl4.setVisibility(View.GONE);
			}
		});
		
		findViewById(Util.getIdByName(getApplication(), "id", "raldator_ser_ll")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMenuLl2.setVisibility(View.GONE);
				mMenuLl3.setVisibility(View.GONE);
				mMenuLl4.setVisibility(View.VISIBLE);
			}
		});
		
		findViewById(Util.getIdByName(getApplication(), "id", "raldator_contact_inform_ll")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				// ACTION_DIAL only fills in the dialer with tel and does not place the call.
				Uri uri = Uri.parse("tel:" + tel);
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	private void init() {
		api = new LoginAPI();
		if (cfg == null) {
			cfg = ConfigUtil.ins(this);
		}
		mMenuLl2 = (LinearLayout) findViewById(Util.getIdByName(getApplication(), "id", "raldator_menu_2_ll"));
		mMenuLl3 = (LinearLayout) findViewById(Util.getIdByName(getApplication(), "id", "raldator_menu_3_ll"));
		mMenuLl4 = (LinearLayout) findViewById(Util.getIdByName(getApplication(), "id", "raldator_menu_4_ll"));
		mLl = (LinearLayout) findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_ll"));
		hintTv = (TextView) findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_hint_tv"));
		initAnimation();
		mView.setVisibility(View.VISIBLE);
		// The slide-in listener set later in initListener fires getPackage when this animation
		// ends.
		mView.startAnimation(animationIn);
		
		initBagDialog();
	}

	private void getPackage() {
		String time = Util.getTimeMillis();
		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		input.put("time", time);
		// The sign is the MD5 of game, time and mkey concatenated in that order; the same time
		// value is sent as a separate parameter.
		input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + time + RaldatorProxy.mkey));
		api.pge(input, this, PGE_REQUEST_CODE, this);
	}

	private void getGift(String gift) {
		String time = Util.getTimeMillis();
		input = getBaseMap();
		input.put("game", RaldatorProxy.mgame);
		String user = UserInfo.getUsername(cfg);
		// user is sent only when non-empty, but the sign below concatenates it either way, in the
		// order game, user, gift, time, key.
		if (!TextUtils.isEmpty(user)) {
			input.put("user", user);
		}
		input.put("gift", gift);
		input.put("time", time);
		input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + user + gift + time + RaldatorProxy.mkey));
		api.gift(input, this, GIFT_REQUEST_CODE, this);
	}

	@Override
	public void refresh(Object... param) {
		// param[0] is always the request code or ERROR; param[1] carries the JSON reply text for
		// the two request codes.
		int flag = (Integer) param[0];
		switch (flag) {
		case PGE_REQUEST_CODE:
			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				String jsondata = param[1].toString();
				try {
					// mList is cleared before parsing so only the latest reply's packages are
					// kept. Rows already added to mLl are not removed here.
					if (mList.size() > 0) {
						mList.clear();
					}

					JSONObject jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					if (code.equals("success")) {

						JSONArray jsa = jso.getJSONArray("list");
						for (int i = 0; i < jsa.length(); i++) {
							JSONObject jso2 = jsa.getJSONObject(i);
							// Each list entry needs gift, name and info; a missing key throws, and
							// the catch then shows the empty-list hint.
							Package pge = new Package(jso2.getString("gift"), jso2.getString("name"), jso2.getString("info"));
							mList.add(pge);
							pge = null;
						}

						loadData();
					} else {
						String msg = jso.getString("msg");
						ToastView.toastInfo(mContext, msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
					hintTv.setVisibility(View.VISIBLE);
				}
			}
			break;
		case GIFT_REQUEST_CODE:
			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				String jsondata = param[1].toString();
				try {
					JSONObject jso = new JSONObject(jsondata);
					String code = jso.getString("code");
					if (code.equals("success")) {
						// A successful gift reply must carry info, methods and number; number is
						// the code that the dialog's copy button places on the clipboard.
						showBagDialog(jso.getString("info"),jso.getString("methods"),jso.getString("number"));
					} else {
						String msg = jso.getString("msg");
						ToastView.toastInfo(mContext, msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case ERROR:
			ToastView.toastInfo(mContext, "网络中断,请检查网络！");
			break;
		}

	}

	private void loadData() {
		// An empty list shows the hint instead of rows.
		if(mList.size() == 0){
			hintTv.setVisibility(View.VISIBLE);
			return;
		}
		hintTv.setVisibility(View.GONE);
		for (int i = 0; i < mList.size(); i++) {
			View view = View.inflate(mContext, Util.getIdByName(getApplication(), "layout", "raldator_gb_item"), null);
			ImageView icon = (ImageView) view.findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_item_icon"));
			TextView title = (TextView) view.findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_item_title"));
			TextView info = (TextView) view.findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_item_info"));
			Button get = (Button) view.findViewById(Util.getIdByName(getApplication(), "id", "raldator_gb_item_get"));

			icon.setImageDrawable(AppInfo.getAppIcon(mContext));
			title.setText(mList.get(i).getName());
			info.setText(mList.get(i).getInfo());
			// The index is copied into a final local so each row's button requests the gift at its
			// own position in mList.
			final int postion = i;
			get.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getGift(mList.get(postion).getGift());
				}
			});
			mLl.addView(view);
		}
	}

	private void exit() {
		finish();
	}

	private Map<String, String> getBaseMap() {
		return new HashMap<String, String>();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1000 is the sign-in web view. Result code 1000 from it logs the user out,
		// returns the switch-account result code to the caller, finishes and posts a MessageEvent
		// with type 2.
		if (requestCode == 1000 && resultCode == 1000) {
			if (cfg == null) {
				cfg = ConfigUtil.ins(mContext);
			}
			UserInfo.exitLogin(cfg);
			Intent intent = new Intent();
			setResult(RaldatorXF.RESULT_CODE_SWITCH_ACCOUNT, intent);
			exit();
			EventBus.getDefault().post(new MessageEvent(intent,2));
		}
	}

	/**
	 * Default support number, replaced in onCreate when NAME holds a third @-separated part.
	 */
	private String tel = "4000000000";
}
