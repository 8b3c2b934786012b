/*
 * Shows a 48dp ball image in a separate window over an Activity, at the left edge and at a
 * fraction of the screen height, and forwards taps to a FloatingLayerListener. show attaches the
 * window once the Activity's window has a token, and close removes it. isShow keeps close from
 * removing a window that was never added.
 */
package com.raldator.sdk.app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * 游戏悬浮球：贴在屏幕左边，location为其在屏幕高度上的位置（0~1）。
 */
public class FloatingLayer {

	private Context mContext;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mLayoutParams;
	private ImageView mBallView;
	private FloatingLayerListener mListener;
	/**
	 * Set only after addView succeeds, so after a failed show a call to close does nothing.
	 */
	private boolean isShow = false;

	public interface FloatingLayerListener {
		void onShow();

		void onClose();

		void onClick();
	}

	public FloatingLayer(Context context, float location) {
		mContext = context;
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mBallView = new ImageView(context);
		setXFIcon();
		mBallView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClick();
				}
			}
		});

		int size = DensityUtil.dip2px(context, 48);
		// An attached-dialog window needs the token of the Activity's window, which show fills in.
		// FLAG_NOT_FOCUSABLE keeps key input going to the game.
		mLayoutParams = new WindowManager.LayoutParams(size, size,
				WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		mLayoutParams.gravity = Gravity.LEFT + Gravity.TOP;
		mLayoutParams.x = 0;
		// For example, location 0.25 on a screen 1920 pixels high puts the top of the ball at
		// y=480.
		mLayoutParams.y = (int) (context.getResources().getDisplayMetrics().heightPixels * location);
	}

	public void setListener(FloatingLayerListener listener) {
		mListener = listener;
	}

	public void setXFIcon() {
		mBallView.setImageResource(Util.getIdByName(mContext, "drawable", "raldator_xf"));
	}

	public void show(final Activity activity) {
		// 等游戏窗口添加后再取得其token
		activity.getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				try {
					mLayoutParams.token = activity.getWindow().getDecorView().getWindowToken();
					// If addView throws, for example on a second show while the ball is already
					// shown, the exception is swallowed and onShow is not called.
					mWindowManager.addView(mBallView, mLayoutParams);
					isShow = true;
					if (mListener != null) {
						mListener.onShow();
					}
				} catch (Exception e) {
				}
			}
		});
	}

	public void close() {
		if (!isShow) {
			return;
		}
		isShow = false;
		try {
			mWindowManager.removeViewImmediate(mBallView);
		} catch (Exception e) {
		}
		if (mListener != null) {
			mListener.onClose();
		}
	}
}
