/*
 * Static entry points for a game SDK. init stores the game identifier and key. startLogin and
 * startPay open the SDK's login or payment screens for a result, and startPay falls back to login
 * when no token is saved. updateDialog shows an update prompt built from an Intent's extras.
 * uploadRole signs the role data with MD5 and sends it through a lazily created, shared HTTP
 * client. The config, client and cookie store are static and built from the first Context passed
 * in, so init must run before uploadRole.
 */
package com.raldator.sdk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.raldator.sdk.app.api.BaseAPI;
import com.raldator.sdk.app.net.HCKHttpClient;
import com.raldator.sdk.app.net.HCKHttpResponseHandler;
import com.raldator.sdk.app.net.PersistentCookieStore;
import com.raldator.sdk.app.net.RequestParams;
import com.raldator.sdk.app.util.AppInfo;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.MD5Util;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class RaldatorProxy {
	
	/**
	 * Callers compare the codes from onActivityResult against these. They are not final, so any
	 * assignment changes the codes every later call uses.
	 */
	public static int REQUEST_CODE_LOGIN = 100;					//登陆请求码
	public static int RESULT_CODE_LOGIN = 200;						//登陆成功
	
	public static int REQUEST_CODE_PAY = 300;					//支付请求码
	public static int RESULT_CODE_PAY = 400;						//支付成功
	
	private static ConfigUtil cfg;
	//游戏标识与密钥
	protected static String mgame;
	protected static String mkey;

	/**
	 * If this has not run, uploadRole sends a null game and StringBuilder appends the text "null"
	 * to the signature in place of both values.
	 */
	public static void init(String game,String key){
		mgame = game;
		mkey = key;	
	}
	//开始登录界面
	public static void startLogin(Activity act){
		Intent intent = new Intent(act, NewLoginActivity.class);
		act.startActivityForResult(intent, REQUEST_CODE_LOGIN);	
	}
	//退出登陆
	public static void exitLogin(Activity act){
		// cfg is created once from whichever Context first reaches one of these methods and is
		// then shared by all of them.
		if (cfg == null) {
			cfg = ConfigUtil.ins(act);
		}
		UserInfo.exitLogin(cfg);
	}

	//支付
	public static void startPay(Activity act, String info, String money, String order,String server){
		if (cfg == null) {
			cfg = ConfigUtil.ins(act);
		}
		String token = UserInfo.getToken(cfg);
		// A null or empty token opens login instead of payment. The payment is not kept, so the
		// caller must call startPay again after login succeeds.
		if (TextUtils.isEmpty(token)) {
			startLogin(act);
		}else{
			Intent intent = new Intent(act, PayActivity.class);
			intent.putExtra("info", info);
			intent.putExtra("money", money);
			intent.putExtra("order", order);
			intent.putExtra("server", server);
			act.startActivityForResult(intent, REQUEST_CODE_PAY);			
		}
	}
	//普通对话框更新
	public static void updateDialog(final Context context, Intent data) {
		// A missing version defaults to 0. parseInt throws if currentVersionCode is not numeric.
		// For example, 12 against "10" shows a dialog, while 10 against "10" shows none.
		int newVersion = data.getIntExtra("version", 0);
		final String force = data.getStringExtra("force");
		if (newVersion > Integer.parseInt(BaseAPI.currentVersionCode)) {
			String oldVersion = AppInfo.getAppVersionName(context);
			String editon = data.getStringExtra("edition");
			final String download = data.getStringExtra("download");
			// force must be present, because equals on a null value throws. Only "0" (optional)
			// and "1" (forced) show a dialog; any other value shows nothing.
			if (force.equals("0")) {
				// 普通对话框更新
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("软件更新")
						.setMessage(
								"当前版本：" + oldVersion + "，" + "发现新版本："
										+ editon + "，是否更新？")
						.setPositiveButton("立即更新",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Hands the download address to the system with
										// ACTION_VIEW, so whatever app handles that URI opens it.
										Intent intent = new Intent();
										intent.setAction("android.intent.action.VIEW");
										Uri content_url = Uri.parse(download);
										intent.setData(content_url);
										context.startActivity(intent);
										dialog.dismiss();
									}
								})
						.setNegativeButton("暂不更新",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
			} else if (force.equals("1")) {
				// 强制更新
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// The forced dialog has no negative button, cannot be cancelled and is not
				// dismissed on click, so it stays up after the download link opens.
				builder.setTitle("软件更新")
						.setMessage(
								"当前版本：" + oldVersion + "，" + "发现新版本："
										+ editon + "，是否更新？")
						.setPositiveButton("立即更新",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										Intent intent = new Intent();
										intent.setAction("android.intent.action.VIEW");
										Uri content_url = Uri.parse(download);
										intent.setData(content_url);
										context.startActivity(intent);
									}
								}).setCancelable(false).show();
			}
		}
	}
	//游戏角色上报
	public static void uploadRole(Context context, String server,String role,String level,String less,String gid,String area) {
		// The same timestamp goes into both the parameters and the signature, so the server can
		// recompute the signature from the sent values.
		String time = Util.getTimeMillis();
		if (cfg == null) {
			cfg = ConfigUtil.ins(context);
		}
		String user = UserInfo.getUserid(cfg);
		
		Map<String,String> input = new HashMap<String, String>();
		input.put("game", mgame);
		input.put("user", user);
		input.put("server", server);
		input.put("role", role);
		input.put("level", level);
		input.put("less", less);
		input.put("time", time);
		input.put("gid", gid);
		input.put("area", area);
		
		// The signed string is game, user, server, role, level, less, time and key joined in that
		// order with no separators. gid and area are sent but not signed.
		StringBuilder sign = new StringBuilder();
		sign.append(mgame);
		sign.append(user);
		sign.append(server);
		sign.append(role);
		sign.append(level);
		sign.append(less);
		sign.append(time);
		sign.append(mkey);
	
		input.put("sign", MD5Util.MD5(sign.toString()));
		role(context, input);
	}
	
	//上传游戏角色参数到服务器
	private static void role(Context context,Map<String,String> input) {
		RequestParams params = new RequestParams(input);
		String url = "/role.html";
		request(context, url, params);		
	}
	
	/**
	 * The client and cookie store are shared by every request and created on the first one.
	 * Cookies persist through the first caller's Context.
	 */
	private static HCKHttpClient client = null;
	private static PersistentCookieStore cookieStore;

	private static void get(String url, RequestParams params,HCKHttpResponseHandler responseHandler) {
		// The path is made absolute by BaseAPI. client must already exist, so this is only reached
		// through request.
		client.get(BaseAPI.getAbsoluteUrl(url), params, responseHandler);
	}	
	
	private static void request(Context context, String url,RequestParams params) {
		if (client == null) {
			client = new HCKHttpClient();
			client.setTimeout(15000);
			cookieStore = new PersistentCookieStore(context);
			client.setCookieStore(cookieStore);
		}
		get(url, params, new HCKHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String content) {
				super.onSuccess(statusCode, headers, content);

			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);

			}

			@Override
			public void onStart(String url) {
				super.onStart(url);
				
			}

			@Override
			public void onFinish(String url) {
				super.onFinish(url);
		
			}
		
			
		});
	}

	
	
}
