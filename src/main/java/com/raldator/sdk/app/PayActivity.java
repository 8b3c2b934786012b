/*
 * Shows a checkout screen for one order whose number, name, amount and server arrive as intent
 * extras, lets the user choose one of three payment types, and sends a signed pay request through
 * LoginAPI. The server's JSON reply comes back into refresh. That reply either ends the payment at
 * once, opens a web view for type "52", passes the returned string to Alipay for type "51", or
 * shows a binding dialog when auth is nonzero. Each success path and the back key end in exit,
 * which sets the activity result and also posts it on EventBus. _payType is shared by the
 * selector, the request and the reply handling.
 */
package com.raldator.sdk.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.model.MessageEvent;
import com.raldator.sdk.app.pay.alipay.Alipay;
import com.raldator.sdk.app.pay.alipay.Alipay.AlipayResultCallBack;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.MD5Util;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/*
 * 支付
 */
public class PayActivity extends Activity implements Base, Constants {
	private TextView payOrder, payMoney;
	private RelativeLayout payAlipay, payWechat, payYx;
	private Button payBtn;

	/**
	 * Each row and its image button get the same click handler, so tapping either one selects the
	 * same type.
	 */
	private ImageButton payAlipay_, payWechat_, payYx_;
	/**
	 * Holds "51", "52" or "1". It is read again when the reply arrives, so tapping another row
	 * while a request is pending changes how that reply is handled.
	 */
	private String _payType;// 支付类型

	private ConfigUtil cfg;

	private LoginAPI api = null;
	/**
	 * Rebuilt as a new map on every getPay call, so fields never carry over between attempts.
	 */
	private Map<String, String> input = null;
	private String money, server;
	private String info;
	private String order;

	public static final int PAY_REQUEST_CODE = 21;

	@SuppressLint("InlinedApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set first because the toasts, the dialog and the web view intent all use it.
		mContext = this;
		// 隐藏标题栏，状态栏透明
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		setContentView(View.inflate(mContext, Util.getIdByName(getApplication(), "layout",
				"raldator_pay"), null));

		// init must follow setContentView, since initWidgets looks views up in the inflated
		// layout, and it must precede initListener, which needs those widgets.
		init();
		initListener();

		// A missing extra is null and shows as the text "null" in the order summary.
		Intent data = getIntent();
		info = data.getStringExtra("info");
		money = data.getStringExtra("money");
		order = data.getStringExtra("order");
		server = data.getStringExtra("server");

		payOrder.setText("您已下单成功，订单信息如下：\n订单编号：" + order + "\n订单名称：" + info
				+ "\n订单金额：" + money + "元");
		payMoney.setText(money + "元");
	}

	// 初始化UI
	public void initWidgets() {
		payOrder = (TextView) getFindViewById("raldator_pay_order");
		payMoney = (TextView) getFindViewById("raldator_pay_money");

		payAlipay = (RelativeLayout) getFindViewById("raldator_pay_alipay");
		payWechat = (RelativeLayout) getFindViewById("raldator_pay_wechat");
		payYx = (RelativeLayout) getFindViewById("raldator_pay_yx");

		payAlipay_ = (ImageButton) getFindViewById("raldator_pay_alipay_");
		payWechat_ = (ImageButton) getFindViewById("raldator_pay_wechat_");
		payYx_ = (ImageButton) getFindViewById("raldator_pay_yx_");

		payBtn = (Button) getFindViewById("raldator_pay_btn");
	}

	/**
	 * Resolves each id by its resource name at runtime, so every name passed here must exist in
	 * the pay layout.
	 */
	private View getFindViewById(String id) {
		return findViewById(Util.getIdByName(getApplication(), "id", id));
	}

	// 初始化监听事件
	private void initListener() {
		payBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getPay();
			}
		});
		payAlipay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				_payType = "51";
				payWay();
			}
		});
		payWechat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				_payType = "52";
				payWay();
			}
		});
		payYx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				_payType = "1";
				payWay();
			}
		});

		payAlipay_.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				_payType = "51";
				payWay();
			}
		});
		payWechat_.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				_payType = "52";
				payWay();
			}
		});
		payYx_.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				_payType = "1";
				payWay();
			}
		});

	}

	private void init() {
		initWidgets();

		// Defaults to "51" and calls payWay, so the Alipay button shows as chosen before any tap.
		_payType = "51";
		payWay();

		api = new LoginAPI();
		// The config is only created once; it is later used to read the user id for the request.
		if (cfg == null) {
			cfg = ConfigUtil.ins(this);
		}
	}

	/**
	 * Shows the chosen image on one button and the deselected image on the other two. A _payType
	 * outside these three values leaves the images unchanged.
	 */
	private void payWay() {
		if (_payType.equals("51")) {
			payAlipay_.setImageResource(Util.getIdByName(getApplication(), "drawable",
					"raldator_choose"));
			payWechat_.setImageResource(Util.getIdByName(getApplication(), "drawable",
					"raldator_deselect"));
			payYx_.setImageResource(Util.getIdByName(getApplication(), "drawable",
					"raldator_deselect"));
		} else if (_payType.equals("52")) {
			payAlipay_.setImageResource(Util.getIdByName(getApplication(), "drawable",
					"raldator_deselect"));
			payWechat_.setImageResource(Util.getIdByName(getApplication(), "drawable",
					"raldator_choose"));
			payYx_.setImageResource(Util.getIdByName(getApplication(), "drawable",
					"raldator_deselect"));
		} else if (_payType.equals("1")) {
			payAlipay_.setImageResource(Util.getIdByName(getApplication(), "drawable",
					"raldator_deselect"));
			payWechat_.setImageResource(Util.getIdByName(getApplication(), "drawable",
					"raldator_deselect"));
			payYx_.setImageResource(Util.getIdByName(getApplication(), "drawable",
					"raldator_choose"));
		}
	}

	/**
	 * 支付
	 */
	private void getPay() {
		// time is read once, so the time field and the value inside the sign always match.
		String time = Util.getTimeMillis();
		input = getBaseMap();
		String userid = UserInfo.getUserid(cfg);

		input.put("game", RaldatorProxy.mgame);
		input.put("userid", userid);
		input.put("server", server);
		input.put("money", money);
		input.put("pay", _payType);
		input.put("info", info);
		input.put("order", order);
		input.put("time", time);
		// The sign is the MD5 of the fields joined with no separator, in exactly this order, with
		// the key last. For example, game "g", userid "7", server "s1", money "6", pay "51", order
		// "o9" and time "1700" with key "k" hash "g7s1651o91700k". Reordering or adding a field
		// changes the hash.
		input.put("sign", MD5Util.MD5(RaldatorProxy.mgame + userid + server
				+ money + _payType + order + time + RaldatorProxy.mkey));

		// The reply arrives in refresh with PAY_REQUEST_CODE as its first parameter, because that
		// code is passed here.
		api.spay(input
				, this
				, PAY_REQUEST_CODE
				, this
		);
	}

	@Override
	public void refresh(Object... params) {
		// params[0] is the request code, and for a pay reply params[1] is the JSON body as a
		// String.
		int t = (Integer) params[0];

		switch (t) {
			case PAY_REQUEST_CODE:
				if (params.length > 0) {
					if (null != params[1] && params[1] instanceof String) {

						String jsondata = params[1].toString();

						try {
							JSONObject jso = new JSONObject(jsondata);

							// A reply with code "success" carries an int auth, plus a url when
							// auth is 0. Any other code carries msg, which is shown as a toast. A
							// missing key throws JSONException, which the catch only prints.
							String code = jso.getString("code");
							if (code.equals("success")) {
								int auth = jso.getInt("auth");
								if (auth == 0) {
									// 支付
									if (_payType.equals("1")) {
										ToastView.toastInfo(mContext, "支付成功");
										exit("success");
										return;
									}

									// The same url field is loaded in the web view for "52" and
									// handed to Alipay as its pay parameter for "51".
									String url = jso.getString("url");
									if (_payType.equals("52")) {
										// 微信支付
										Intent intent = new Intent(mContext, RaldatorWebViewActivity.class);
										intent.putExtra("flag", 5);
										intent.putExtra("url", url);
										// The result is checked in onActivityResult: RESULT_CODE_WEB_PAY
										// counts as a paid order.
										startActivityForResult(intent, REQUEST_CODE_WEB_PAY);
									} else if (_payType.equals("51")) {
										// 支付宝支付
										doAlipay(url);
									}
								} else {
									// A nonzero auth blocks payment and asks the user to bind an
									// identity or a phone first.
									dialog(auth);
								}
							} else {
								String msg = jso.getString("msg");
								ToastView.toastInfo(mContext, msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
			// Network failures come back as ERROR instead of the request code.
			case ERROR:
				ToastView.toastInfo(mContext, "网络中断,请检查网络！");
				break;
		}
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the web-pay result with RESULT_CODE_WEB_PAY ends the screen; any other result code
		// leaves it open.
		if (requestCode == REQUEST_CODE_BIND && resultCode == RESULT_CODE_BIND) {
			// 绑定返回，无需处理
		} else if (requestCode == REQUEST_CODE_WEB_PAY && resultCode == RESULT_CODE_WEB_PAY) {
			ToastView.toastInfo(mContext, "支付成功");
			exit("success");
		}
	}

	/**
	 * 支付宝支付
	 */
	private void doAlipay(String pay_param) {
		Alipay alipay = new Alipay(this, pay_param, new AlipayResultCallBack() {
			public void onSuccess() {
				ToastView.toastInfo(mContext, "支付成功");
				exit("success");
			}

			public void onDealing() {
				ToastView.toastInfo(mContext, "支付处理中...");
			}

			// Codes 1 to 3 each get their own message; any other code shows a generic error.
			public void onError(int errorCode) {
				switch (errorCode) {
					case 1:
						ToastView.toastInfo(mContext, "支付失败:支付结果解析错误");
						break;
					case 2:
						ToastView.toastInfo(mContext, "支付错误:支付码支付失败");
						break;
					case 3:
						ToastView.toastInfo(mContext, "支付失败:网络连接错误");
						break;
					default:
						ToastView.toastInfo(mContext, "支付错误");
						break;
				}
			}

			@Override
			public void onCancel() {
				ToastView.toastInfo(mContext, "支付取消");
			}
		});
		// Nothing is sent to Alipay until doPay runs; the callbacks above report the outcome.
		alipay.doPay();
	}

	/**
	 * 屏蔽返回键
	 */
	public void onBackPressed() {
	}

	/**
	 * 返回键以失败结果退出
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here and ends the screen with an "error" result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit("error");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 退出界面
	 */
	private void exit(String state) {
		// Any state other than "success" is reported as "error".
		Intent intent = new Intent();
		if (state.equals("success")) {
			intent.putExtra("data", "success");
		} else {
			intent.putExtra("data", "error");
		}

		// The result is set before finish so the calling activity receives it.
		setResult(RaldatorProxy.RESULT_CODE_PAY, intent);
		finish();
		// Posting the same intent with type 1 lets EventBus subscribers learn the outcome even
		// when they don't read the activity result.
		EventBus.getDefault().post(new MessageEvent(intent, 1));
	}

	// 初始化参数Map
	private Map<String, String> getBaseMap() {
		return new HashMap<String, String>();
	}

	public Context mContext;

	private AlertDialog mDialog;

	private void dialog(final int auth) {
		// A dialog still showing is dismissed first, so only one is ever on screen.
		if (null != mDialog) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
		mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();

		mDialog.setCancelable(false);

		// The custom layout is installed after show(); installing it before show() lets the
		// dialog's default layout replace it.
		Window window = mDialog.getWindow();
		window.setContentView(Util.getIdByName(mContext, "layout", "raldator_dialog3"));
		TextView hintTv = (TextView) window.findViewById(Util.getIdByName(
				mContext, "id", "raldator_dialog3_tv"));

		if (auth == 1) {
			hintTv.setText("按照政府部门关于实名注册的要求，在您未绑定有效身份信息之前，帐号无法充值，敬请谅解。");
		} else if (auth == 2) {
			hintTv.setText("为保障你的游戏数据安全，请尽快绑定一个手机账号，以免因刷机等原因导致游戏数据丢失！");
		} else {
			// For any auth other than 1 or 2 the dialog closes right after opening, but the bind
			// listener below is still attached.
			mDialog.dismiss();
		}

		// 绑定
		window.findViewById(Util.getIdByName(mContext, "id", "raldator_dialog3_bind"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						Intent intent = new Intent(mContext, BoundActivity.class);
						// For auth 1 "B" is "card", for auth 2 it is "phone", and for other values
						// it is left unset.
						intent.putExtra("BA", "tra");
						if (auth == 1) {
							intent.putExtra("B", "card");
						} else if (auth == 2) {
							intent.putExtra("B", "phone");
						}
						// The bind result (RESULT_CODE_BIND) is not acted on, so the user presses pay again
						// after binding.
						startActivityForResult(intent, REQUEST_CODE_BIND);
					}
				});
	}
}
