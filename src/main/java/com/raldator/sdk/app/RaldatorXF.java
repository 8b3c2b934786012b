/*
 * Keeps a single floating ball for the game and opens GiftBagActivity for a result when it is
 * tapped. onDestroy closes the ball and resets the guard so it can be created again. hintUserInfo
 * shows a toast and a notice layer.
 */
package com.raldator.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.raldator.sdk.app.util.FloatingLayer;
import com.raldator.sdk.app.util.NoticeFloatingLayer;
import com.raldator.sdk.app.util.ToastView;

public class RaldatorXF {
	public static  int REQUEST_CODE_SWITCH_ACCOUNT = 500;		//游戏悬浮球开启请求码
	public static  int RESULT_CODE_SWITCH_ACCOUNT = 600;		//游戏悬浮球关闭回调码
	private static FloatingLayer floatingLayer;//悬浮球
	private static Context mContext;//保证悬浮球只有一个
	public static void onCreate(final Activity activity, float location){
		// mContext is the guard: later calls are ignored until onDestroy, and clicks keep starting
		// from the first Activity passed in.
		if (mContext == null) {
			
			mContext = activity.getApplicationContext();//保证悬浮球只有一个
			
			//悬浮球显示
			floatingLayer = new FloatingLayer(mContext,location);
			floatingLayer.show(activity);
			floatingLayer.setListener(new FloatingLayer.FloatingLayerListener() {

				@Override
				public void onShow() {
		
				}

				@Override
				public void onClose() {
	
				}

				@Override
				public void onClick() {
					//悬浮球点击事件
					floatingLayer.setXFIcon();
					activity.startActivityForResult(new Intent(mContext,GiftBagActivity.class), REQUEST_CODE_SWITCH_ACCOUNT);
				}
			});
		}
	}
	
	public static void onDestroy(){
		if (floatingLayer != null) {
			floatingLayer.close();
			mContext = null;
		}
	}
	//顶部提示框
	public static void hintUserInfo(Activity activity){
		ToastView.toastHint(activity);
		new NoticeFloatingLayer(activity);
	}
	
	
}
