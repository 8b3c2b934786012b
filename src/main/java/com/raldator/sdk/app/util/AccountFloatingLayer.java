/*
 * Shows a welcome banner with the stored username in a window attached to an activity. The banner
 * slides leftward from the right edge until its x reaches 220 dp left of the screen, then removes
 * itself. show posts GetTokenRunnable 500 ms later on the handler made at construction. That
 * runnable adds the view with the activity's window token and starts a Timer whose task moves the
 * banner one pixel every 2 ms. Layout updates and the final removal are posted back through the
 * handler.
 */
package com.raldator.sdk.app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class AccountFloatingLayer {
	private Context mContext;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mLayoutParams;
	private View mPopView;

	private int mWidth;
	private int mHeight;

	/* 弹出窗口动画单次执行时间 */
	private int mAnimatonPeriodTime = 2;

	private AnimationTimerTask mAnimationTask;

	private Timer mAnimationTimer;
	
	private ConfigUtil cfg;

	protected Handler mHander = new Handler();

	private GetTokenRunnable mGetTokenRunnable;

	/**
	 * Shared by every instance; it is cleared by close or by a failed layout update, and either
	 * makes the next tick end the animation.
	 */
	public static boolean isRun = false;

	@SuppressLint("InflateParams")
	public AccountFloatingLayer(Context context) {
		mContext = context;
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPopView = layoutInflater.inflate(Util.getIdByName(mContext, "layout", "raldator_account_hint"), null);
		TextView hintTv = (TextView) mPopView.findViewById(Util.getIdByName(mContext, "id", "raldator_account_hint_tv"));
		if(cfg==null){
			cfg = ConfigUtil.ins(mContext);
		}
		hintTv.setText(UserInfo.getUsername(cfg) + "，欢迎进入游戏！");

		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		mWidth = context.getResources().getDisplayMetrics().widthPixels;
		mHeight = context.getResources().getDisplayMetrics().heightPixels;

		mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		mLayoutParams.gravity = Gravity.LEFT + Gravity.TOP;

		// x starts at the screen width, just past the right edge; y is a tenth of the height, e.g.
		// 192 px on a 1920 px tall screen.
		mLayoutParams.x = mWidth;
		mLayoutParams.y = (mHeight / 10) * 1;

	}

	public void show(Activity activity) {
		try {
			// Without a stored token nothing is shown, and isRun stays as it was.
			if(TextUtils.isEmpty(UserInfo.getToken(cfg))){
				return;
			}
			isRun = true;
			mGetTokenRunnable = new GetTokenRunnable(activity);
			mHander.postDelayed(mGetTokenRunnable, 500);
		} catch (Exception e) {
			isRun = false;
		}
		
	}

	private class GetTokenRunnable implements Runnable {
		private Activity mActivity;

		public GetTokenRunnable(Activity activity) {
			mActivity = activity;
		}

		@Override
		public void run() {
			try {
				IBinder token = mActivity.getWindow().getDecorView().getWindowToken();
				mLayoutParams.token = token;
				mWindowManager.addView(mPopView, mLayoutParams);
				mAnimationTimer = new Timer();
				mAnimationTask = new AnimationTimerTask();
				mAnimationTimer.schedule(mAnimationTask, 0, mAnimatonPeriodTime);
			} catch (Exception e) {
			}
		}
	}

	private void close() {
		isRun = false;
		try {
			this.mWindowManager.removeViewImmediate(this.mPopView);
		} catch (Exception e) {
		}
	}

	private class AnimationTimerTask extends TimerTask {
		private int mDestX;
		private float mStepX;
		public AnimationTimerTask() {
			mDestX = -DensityUtil.dip2px(mContext,220);
			mStepX = -1f;
		}

		@Override
		public void run() {
			try {
				// 向左移动窗口直到mDestX，步长mStepX为负数
				if (mLayoutParams.x < 0 && (Math.abs(mDestX) - Math.abs(mLayoutParams.x)) <= Math.abs(mStepX)) {
					mLayoutParams.x = mDestX;
				} else {
					mLayoutParams.x += mStepX;
				}

				// Layout updates go through the handler because this task runs on the Timer's
				// thread.
				mHander.post(new Runnable() {
					@Override
					public void run() {
						try {
							mWindowManager.updateViewLayout(mPopView, mLayoutParams);
						} catch (Exception e) {
							isRun = false;
						}
					}
				});

				// Cancelling both the task and the timer stops any further ticks.
				if (mLayoutParams.x == mDestX || !isRun) {
					mAnimationTask.cancel();
					mAnimationTimer.cancel();
					mHander.post(new Runnable() { // 窗口只能在主线程移除
						@Override
						public void run() {
							close();
						}
					});
				}
			} catch (Exception e) {
			}
		}
	}
}
