/*
 * Unlike a device launcher, follow builds each activity itself, idles the main looper for one
 * second, then takes the next started intent and returns only the last screen; start also reports
 * NFC as present and enabled.
 */
package com.zenrevo.allegro3_nfcdooropener.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

/**
 * Stand-in for Android's launcher on an NFC phone: starts the app from the manifest's launcher
 * intent under Robolectric, follows the screens it opens and prints the one it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		((ShadowNfcAdapter) Shadow.extract(NfcAdapter.getDefaultAdapter(app))).setEnabled(true);
		Activity screen = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
		System.out.println("Screen: " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
		print(screen.getWindow().getDecorView());
	}

	// starts the screen an intent names, and each screen that one starts in turn; returns the last
	public static ActivityController<? extends Activity> follow(Intent intent) throws Exception
	{
		ActivityController<? extends Activity> screen = null;
		while (intent != null)
		{
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return screen;
	}

	private static void print(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
