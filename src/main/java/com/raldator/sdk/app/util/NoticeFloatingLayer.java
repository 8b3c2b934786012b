/*
 * Shows the static notice text, rendered as HTML, in a centered window as soon as an instance is
 * constructed, and removes it when the notice's button is tapped. If mNotice is null the
 * constructor does nothing, so no window is added and no fields are set.
 */
package com.raldator.sdk.app.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class NoticeFloatingLayer {

	private Context mContext;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mLayoutParams;
	private View mPopView;
	/**
	 * Must be set before construction; each instance reads it once, so later changes do not alter
	 * a notice already on screen.
	 */
	public static String mNotice = null;

	public NoticeFloatingLayer(Context context) {
		if (mNotice != null) {
			mContext = context;
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mPopView = layoutInflater.inflate(Util.getIdByName(mContext, "layout", "raldator_notice"), null);
			TextView hintTv = (TextView) mPopView.findViewById(Util.getIdByName(mContext, "id", "raldator_notice_tv"));
			hintTv.setText(Html.fromHtml(mNotice));
			mPopView.findViewById(Util.getIdByName(mContext, "id", "raldator_notice_btn")).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							close();
						}
					});

			mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			// The window is wrap-sized and not focusable, so key input stays with the window
			// underneath while the notice's button still receives taps.
			mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			mLayoutParams.gravity = Gravity.CENTER;

			mWindowManager.addView(mPopView, mLayoutParams);
		}

	}

	/**
	 * Errors from removal, such as the view already being gone, are ignored.
	 */
	private void close() {
		try {
			this.mWindowManager.removeViewImmediate(this.mPopView);
		} catch (Exception e) {
		}

	}
}
