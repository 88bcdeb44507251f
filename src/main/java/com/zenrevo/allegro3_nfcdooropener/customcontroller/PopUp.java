/*
 * Chainable wrapper that shows a message in the custom toast layout with the Roboto regular font.
 * makeText must be called first, since show uses its Activity and context. makeText also resets
 * gravity to center, the offsets to 0 and the duration to long, which setText, setGravity and
 * setDuration can then change. All instances share one static Toast.
 */
package com.zenrevo.allegro3_nfcdooropener.customcontroller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrevo.allegro3_nfcdooropener.R;

public class PopUp
{	
	private static Toast mToast = null;
	private Context context = null;
	private String text = null;
	private int gravity = 0;
	private int xOffset = 0;
	private int yOffset = 0;
	private int duration = 0;
	private Activity activity = null;
	
	public PopUp() {
				
	}
	
	public PopUp makeText(Activity a, String s) {
		activity = a;
		context = a;
		text = s;
		gravity = Gravity.CENTER;
		xOffset = 0;
		yOffset = 0;
		duration = Toast.LENGTH_LONG;
		return this;
	}
	
	public PopUp setText(String s) {
		text = s;
		return this;
	}
	
	public PopUp setGravity(int g, int xOff, int yOff) {
		gravity = g;
		xOffset = xOff;
		yOffset = yOff;
		return this;
	}
	
	public PopUp setDuration(int d) {
		duration = d;
		return this;
	}
	
	/**
	 * The first call creates the shared Toast on the application context and applies the gravity
	 * and offsets. Later calls keep that first gravity and only swap in a fresh view and the
	 * duration.
	 */
	public void show() {
		if (mToast != null) {
			View toastRoot = activity.getLayoutInflater().inflate(R.layout.toast, null);
			TextView message = (TextView) toastRoot.findViewById(R.id.toastMessage);
			message.setText(text);
			Typeface myTypeface_Regular = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
			message.setTypeface(myTypeface_Regular);
			mToast.setView(toastRoot);
		} else {
			View toastRoot = activity.getLayoutInflater().inflate(R.layout.toast, null);
			TextView message = (TextView) toastRoot.findViewById(R.id.toastMessage);
			message.setText(text);
			Typeface myTypeface_Regular = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
			message.setTypeface(myTypeface_Regular);
			mToast = new Toast(context.getApplicationContext());
			mToast.setGravity(gravity, xOffset, yOffset);
			mToast.setView(toastRoot);
		}
		mToast.setDuration(duration);
		mToast.show();
	}
	

}
