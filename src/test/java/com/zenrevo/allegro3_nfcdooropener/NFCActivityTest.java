/*
 * Checks NFCActivity's timing and its handling of the NFC state by advancing the main looper's
 * clock. A 30-second countdown shown in nfc_tv_time closes the screen, and opening More stops it.
 * A phone without NFC closes shortly after a popup. NFC that is off brings a dialog that leads to
 * the NFC settings or closes the screen. An HCE select with NFC off shows the countdown without
 * that dialog.
 */
package com.zenrevo.allegro3_nfcdooropener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import com.zenrevo.allegro3_nfcdooropener.stubs.AppStart;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

public class NFCActivityTest extends AppTest
{
	/**
	 * Advances the looper clock and runs every task that falls due within that span.
	 */
	private static void wait(Activity screen, int seconds)
	{
		shadowOf(screen.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void countdownClosesTheScreenAfterThirtySeconds() throws Exception
	{
		Activity nfc = launch().get();
		assertTrue(nfc instanceof NFCActivity);
		wait(nfc, 9);
		assertEquals(text(R.string.closer_to_NFC_instructions) + " 20s!", ((TextView) nfc.findViewById(R.id.nfc_tv_time)).getText().toString());
		// At 28 s in the screen is still open; by 30 s it has finished.
		wait(nfc, 19);
		assertFalse(nfc.isFinishing());
		wait(nfc, 2);
		assertTrue(nfc.isFinishing());
	}

	@Test
	public void moreOpensTheListAndStopsTheCountdown() throws Exception
	{
		Activity nfc = launch().get();
		nfc.findViewById(R.id.nfc_bt_more).performClick();
		assertEquals(MoreListViewActivity.class.getName(), nextStarted().getComponent().getClassName());
		// A full minute passes after More was opened, and the screen still stays open.
		wait(nfc, 60);
		assertFalse(nfc.isFinishing());
		nfc.findViewById(R.id.nfc_bt_back).performClick();
		assertTrue(nfc.isFinishing());
	}

	@Test
	public void phoneWithoutNfcClosesAfterFiveSeconds() throws Exception
	{
		ShadowNfcAdapter.setNfcHardwareExists(false);
		Activity nfc = launch().get();
		assertEquals(text(R.string.noNFC), popup());
		wait(nfc, 4);
		assertTrue(nfc.isFinishing());
	}

	@Test
	public void nfcOffAsksToTurnItOn() throws Exception
	{
		((ShadowNfcAdapter) Shadow.extract(NfcAdapter.getDefaultAdapter(app))).setEnabled(false);
		ActivityController<? extends Activity> nfc = launch();
		// Confirming opens ACTION_NFC_SETTINGS and keeps the screen, so pausing and resuming shows
		// the dialog again; cancelling that dialog finishes the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals(android.provider.Settings.ACTION_NFC_SETTINGS, nextStarted().getAction());
		assertFalse(nfc.get().isFinishing());

		nfc.pause().resume();
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		assertTrue(nfc.get().isFinishing());
	}

	@Test
	public void hceSelectWithNfcOffWaitsWithoutTheDialog() throws Exception
	{
		((ShadowNfcAdapter) Shadow.extract(NfcAdapter.getDefaultAdapter(app))).setEnabled(false);
		// Starts from EntryActivity with the extra that NFCHostApduService adds on select.
		Activity nfc = AppStart.follow(new Intent(app, EntryActivity.class).putExtra("intentselect", "hceselect")).get();
		assertTrue(nfc instanceof NFCActivity);
		assertNull(ShadowDialog.getLatestDialog());
		// The countdown label is shown even though NFC is off.
		assertTrue(((TextView) nfc.findViewById(R.id.nfc_tv_time)).getText().toString().endsWith("s!"));
	}
}
