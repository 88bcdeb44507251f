/*
 * Shows a text message as an overlay window added straight to the WindowManager, outside any
 * Activity layout. One static TextView is created on first use and reused after that. Showing
 * again while it is attached only replaces the text and restarts the timer. The static handler
 * removes the view when message 101 arrives, 2000 ms after the latest show, and cancelCurrentToast
 * removes it at once.
 */
package com.zenrevo.allegro3_nfcdooropener.customcontroller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

/**@function: 通过WindowManager显示的自制Toast，可独立于任何界面显示使用 */
public class MyToast {
	static WindowManager mWindowManager;
	static TextView tv;
	static Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (tv.getParent() != null) {
				mWindowManager.removeView(tv);
			}
		};
	};

	public static void showMessage(Context act, String msg) {
		showMessage(act, msg, Toast.LENGTH_SHORT);// 默认的Toast显示时间长度为Toast.LENGTH_SHORT
	}

	public static void showMessage(Context act, int msg) {
		showMessage(act, act.getString(msg), Toast.LENGTH_SHORT);
	}

	/** 自定义Toast */
	public static void showMessage(Context context, String msg, int Length) {
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (tv == null) {
			tv = new TextView(context);
			tv.setTextSize(24); // 设置toast字体大小
			tv.setTextColor(Color.BLACK);
			tv.setPadding(5, 5, 5, 5);
		}

		tv.setText(msg);
		if (tv.getParent() == null) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.gravity = Gravity.BOTTOM; // 显示在屏幕底部
			params.alpha = 0.85f;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			// The view is not touchable and not focusable, so taps and key input reach whatever is
			// underneath, and the screen stays on while it shows.
			params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			params.format = PixelFormat.TRANSLUCENT; // 透明效果
			// With bottom gravity this lifts the view by 20% of the screen height, e.g. about 384
			// px on a display 1920 px tall.
			params.verticalMargin = 0.2f;
			params.windowAnimations = 0; // 不使用窗口动画

			mWindowManager.addView(tv, params);
			
			handler.sendEmptyMessageDelayed(101, 2000);
		} else {
			// Drops the pending removal so the message stays for 2000 ms from this latest call.
			handler.removeMessages(101);
			handler.sendEmptyMessageDelayed(101, 2000);
		}
	}

	public static void cancelCurrentToast() {
		handler.removeMessages(101);
		if (tv != null && tv.getParent() != null) {
			mWindowManager.removeView(tv);
		}
	}

}
