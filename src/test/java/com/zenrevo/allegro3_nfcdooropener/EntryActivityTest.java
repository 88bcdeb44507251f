/*
 * Tests the entry screen. With no password it shows the logo and moves on to NFCActivity after the
 * splash delay. Five wrong tries block even the right password until the recorded time is three
 * minutes old. The forgotten-password dialog can be cancelled, or confirmed to reset the password
 * and remove stations. A second launch hands over to the running NFC screen.
 */
package com.zenrevo.allegro3_nfcdooropener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.zenrevo.allegro3_nfcdooropener.math.MyMath;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class EntryActivityTest extends AppTest
{
	@Test
	public void startWithoutPasswordShowsLogoThenNfcScreen() throws Exception
	{
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity entry = Robolectric.buildActivity(EntryActivity.class, launcher).setup().get();
		assertNotNull(entry.findViewById(R.id.view_container));
		assertNull(nextStarted());
		// The splash delay is no more than 800 ms of main-looper time; before it passes, nothing
		// is started.
		shadowOf(entry.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
		assertEquals(NFCActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(entry.isFinishing());
	}

	@Test
	public void fiveWrongPasswordsLockTheEntryForThreeMinutes() throws Exception
	{
		db.operation("addEntryPwd", "1234");
		Activity entry = launch().get();
		assertTrue(entry instanceof EntryActivity);
		EditText password = entry.findViewById(R.id.enrty_et_pw);
		for (int i = 0; i < 5; i++)
		{
			// An empty entry counts as a wrong try, since the same popup follows.
			password.setText(i == 0 ? "" : "999");
			entry.findViewById(R.id.enrty_bt_login).performClick();
			assertEquals(text(R.string.wrongPasswd), popup());
		}
		// After five failures the count string is "0"; the later successful login sets it to "5".
		assertEquals("0", db.getCountStr());
		password.setText("1234");
		entry.findViewById(R.id.enrty_bt_login).performClick();
		assertEquals(text(R.string.maxInputTime), popup());
		assertNull(nextStarted());

		// Backdating the stored time by exactly three minutes passes SystemTime.isAbove3min, whose
		// check is >=.
		db.setTimeStr(String.valueOf(System.currentTimeMillis() - 3 * 60 * 1000));
		password.setText("1234");
		entry.findViewById(R.id.enrty_bt_login).performClick();
		assertEquals(NFCActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("5", db.getCountStr());
	}

	@Test
	public void forgottenPasswordClearsTheDatabase() throws Exception
	{
		db.operation("addEntryPwd", "1234");
		db.operation("addOS", "00", "ABCD");
		Activity entry = launch().get();
		entry.findViewById(R.id.enrty_bt_restore).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cancelling closes only the dialog; the entry screen stays open.
		dialog.findViewById(R.id.negativeButton).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(entry.isFinishing());

		entry.findViewById(R.id.enrty_bt_restore).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		// After the reset the stored password is the digest of noPasswdCleanStr, which
		// SettingsTest.hasPassword treats as no password.
		assertTrue(new MyMath().isValidatePassword(db, db.noPasswdCleanStr, db.operation("getEntryPwd")));
		assertNull(db.operation("getOSRandom", "ABCD"));
		assertEquals(text(R.string.registerInfo), popup());
		assertEquals(NFCActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void launchingAgainBringsBackThePausedScreen() throws Exception
	{
		// A second launch while NFCActivity is live finishes the new EntryActivity at once.
		ActivityController<? extends Activity> nfc = launch();
		Activity again = launch().get();
		assertTrue(again instanceof EntryActivity);
		assertTrue(again.isFinishing());

		// Once NFCActivity is paused, a fresh EntryActivity starts it again with
		// FLAG_ACTIVITY_SINGLE_TOP, so the paused instance on top is reused rather than
		// duplicated.
		nfc.pause();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(EntryActivity.class, launcher).setup();
		Intent back = nextStarted();
		assertEquals(NFCActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
	}
}
