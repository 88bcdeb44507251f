/*
 * Base for the Robolectric tests. Before each test it resets static state left by an earlier one:
 * it stops the heartbeat timer and both looper threads, clears their running flags, puts both
 * activity states at 2, clears the door stub, and gives the phone NFC hardware that is switched
 * on. Helpers launch the app through its launcher intent, read the next started activity, drain
 * the main looper and read the text of the latest toast.
 */
package com.zenrevo.allegro3_nfcdooropener;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrevo.allegro3_nfcdooropener.db.DatabaseHelper;
import com.zenrevo.allegro3_nfcdooropener.nfc_protocol.PrivateProtocolStack;
import com.zenrevo.allegro3_nfcdooropener.stubs.AppStart;
import com.zenrevo.allegro3_nfcdooropener.stubs.DoorStation;
import com.zenrevo.allegro3_nfcdooropener.thread.HCECommThread;
import com.zenrevo.allegro3_nfcdooropener.thread.NFCCommunicationThread;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/** Each test starts as a new process of the app on a phone with NFC on. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected Application app;
	protected DatabaseHelper db;

	@Before
	public void newProcess()
	{
		app = RuntimeEnvironment.getApplication();
		db = new DatabaseHelper(app);
		PrivateProtocolStack.cancelHeartBeatTimer();
		// Quitting ends each Looper.loop(), so the old threads finish and the next launch can
		// start fresh ones; HCECommThread is quit under the same check.
		if (NFCCommunicationThread.sHandler != null)
		{
			NFCCommunicationThread.sHandler.getLooper().quit();
			HCECommThread.sHandler.getLooper().quit();
		}
		NFCCommunicationThread.bNFCCommunicationThreadRunning = false;
		HCECommThread.bHCECommThreadRunning = false;
		// NFCHostApduService starts EntryActivity on select unless nfcActivityState is 0, so
		// HceTest depends on this value.
		NFCActivity.nfcActivityState = 2;
		MoreListViewActivity.moreListViewActivityState = 2;
		DoorStation.current = null;
		// NFCActivityTest overrides both settings where it needs a phone without NFC or with NFC
		// off.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		((ShadowNfcAdapter) Shadow.extract(NfcAdapter.getDefaultAdapter(app))).setEnabled(true);
	}

	protected ActivityController<? extends Activity> launch() throws Exception
	{
		return AppStart.follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	protected Intent nextStarted()
	{
		return shadowOf(app).getNextStartedActivity();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String popup()
	{
		Toast toast = ShadowToast.getLatestToast();
		// Toasts use a custom view, so the text is read from its toastMessage TextView; null when
		// no toast was shown.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toastMessage)).getText().toString();
	}

	// the popup a background thread posts to the screen
	protected static String awaitPopup() throws InterruptedException
	{
		// Polls up to 500 times at 10 ms, about 5 s in all, draining the main looper each time so
		// that a toast posted from a background thread gets shown; returns null if none appears.
		for (int i = 0; i < 500 && ShadowToast.shownToastCount() == 0; i++)
		{
			Thread.sleep(10);
			idle();
		}
		return popup();
	}

	protected String text(int id)
	{
		return app.getString(id);
	}
}
