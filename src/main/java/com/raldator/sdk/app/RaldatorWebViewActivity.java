/*
 * Shows a web page in a WebView, with the title chosen by the integer "flag" extra and the page
 * given by the "url" extra. Cookies are cleared before loading. Every navigation is handled by an
 * inner client: http(s) links stay in the view, and other schemes go to the system. For flag 5 the
 * client watches for a payment-success URL and finishes with a result. Flag 4 shows a
 * switch-account button that returns 1000. Back finishes without a result.
 */
package com.raldator.sdk.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldator.sdk.app.util.AppInfo;
import com.raldator.sdk.app.util.Util;

public class RaldatorWebViewActivity extends Activity implements Constants{

	private Context mContext;
	private WebView mWebView;
	private ImageView raldator_webview_icon;
	private TextView raldator_webview_title;
	private TextView raldator_webview_sw;
	/**
	 * 1–5 set the title and the switch button's visibility; other values leave the layout's
	 * defaults. The web client also reads this.
	 */
	private int flag = 0;// 判断跳转页标识
	
	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getApplicationContext();
		// The layout and views are looked up by resource name, so they must exist under exactly
		// these names.
		setContentView(Util.getIdByName(mContext, "layout", "raldator_webview"));
		// init must run before initListener and the flag handling, because both dereference the
		// view fields it assigns.
		init();
		initListener();	
		//设置标题栏图标
		raldator_webview_icon.setImageDrawable(AppInfo.getAppIcon(mContext));
		Intent data = getIntent();
		
		flag = data.getIntExtra("flag",0);
		String url = data.getStringExtra("url");
		if (flag == 1) {
			raldator_webview_title.setText("忘记密码");
			raldator_webview_sw.setVisibility(View.GONE);
		}else if (flag == 2) {
			raldator_webview_title.setText("服务条款");
			raldator_webview_sw.setVisibility(View.GONE);
		}else if (flag == 3) {
			raldator_webview_title.setText("隐私政策");
			raldator_webview_sw.setVisibility(View.GONE);
		}else if (flag == 4) {
			raldator_webview_title.setText("用户中心");
			raldator_webview_sw.setVisibility(View.VISIBLE);
		}else if (flag == 5) {
			raldator_webview_title.setText("支付");
			raldator_webview_sw.setVisibility(View.GONE);
		}
		// JavaScript is on and password saving is off. A wide viewport together with overview mode
		// fits the page to the screen width.
		WebSettings webSettings = mWebView.getSettings();
		
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);// 支持伸缩网页
		webSettings.setUseWideViewPort(true);
		webSettings.setSavePassword(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDisplayZoomControls(false);// 不显示缩放按钮
		webSettings.setLoadWithOverviewMode(true);
					
		// Removes every WebView cookie in the app before the load, so the page starts with no
		// earlier session.
		clearCookies(mContext);
		mWebView.setWebViewClient(new MyWebViewClient());
        // 设置网页链接
		mWebView.loadUrl(url);
	}
	
	/**
	 * 清理Cookie
	 * 
	 * @param context
	 *            上下文
	 */
	@SuppressWarnings("deprecation")
	private static void clearCookies(Context context) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}
	
	private void init() {
		raldator_webview_icon = (ImageView) findViewById(Util.getIdByName(mContext, "id", "raldator_webview_icon"));
		raldator_webview_title = (TextView) findViewById(Util.getIdByName(mContext, "id", "raldator_webview_title"));
		raldator_webview_sw = (TextView) findViewById(Util.getIdByName(mContext, "id", "raldator_webview_sw"));
		mWebView = (WebView) findViewById(Util.getIdByName(mContext, "id", "raldator_webview_wv"));	
	}
	private void  initListener(){
		findViewById(Util.getIdByName(mContext, "id", "raldator_webview_back")).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				getFinish();
			}
		});
		
		raldator_webview_sw.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 1000 tells the caller to switch accounts. It is only reachable for flag 4, where
				// the button is visible.
				setResult(1000, new Intent());//切换账号
				exit();
			}
		});
	}
	
	private class MyWebViewClient extends WebViewClient {
	
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//支付返回服务器路径,拦截url
		        if(flag == 5 && url.contains("pay_success.html")){ 
		            //支付成功
		            Intent intent=new Intent();
		            setResult(RESULT_CODE_WEB_PAY, intent);
		            exit();
		            return true;
		        }
		        
			// The "http" prefix also covers https. Returning true in both branches means this
			// client handles every navigation itself.
			if (url.startsWith("http")) {
				view.loadUrl(url);
			} else {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// mContext is the application context, so NEW_TASK is needed to start an
					// activity. A scheme no app can handle is only logged.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mContext.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);// 开始访问网页时开启
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}

	private void getFinish() {
		exit();
	}
	
	private void exit() {
		finish();
	}

	/**
	 * Left empty because onKeyDown consumes the back key first and finishes the activity.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Closes without stepping back through WebView history and without setResult, so the
			// caller gets RESULT_CANCELED.
			getFinish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
