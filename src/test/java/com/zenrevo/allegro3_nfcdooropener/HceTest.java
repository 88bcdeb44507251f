/*
 * Drives the HCE path end to end, with the DoorStation stub acting as reader against the bound
 * NFCHostApduService. A register run stores a key for the station's TPM ID and shows the success
 * popup. An unlock then returns 6, a delete removes the row, and a later unlock returns 7. A
 * second test checks that a SELECT while NFCActivity is paused starts EntryActivity as a new task
 * with the hceselect extra.
 */
package com.zenrevo.allegro3_nfcdooropener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.IBinder;

import com.zenrevo.allegro3_nfcdooropener.math.MyMath;
import com.zenrevo.allegro3_nfcdooropener.service.NFCHostApduService;
import com.zenrevo.allegro3_nfcdooropener.stubs.DoorStation;
import com.zenrevo.allegro3_nfcdooropener.thread.HCECommThread;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class HceTest extends AppTest
{
	/**
	 * 12 bytes, the TPM ID length a working-mode frame carries; the test reads it back as its hex
	 * string.
	 */
	private static final byte[] tpm = {7, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

	// the door reads the phone as Android binds the service for it
	private static IBinder boundService() throws InterruptedException
	{
		// Waits for HCECommThread's handler, because the service drops messages posted before it
		// exists.
		while (!HCECommThread.bHCECommThreadRunning)
		{
			Thread.sleep(5);
		}
		// The binder comes from onBind with the HostApduService interface intent, the way the
		// system binds it.
		return Robolectric.buildService(NFCHostApduService.class).create().get()
				.onBind(new Intent(HostApduService.SERVICE_INTERFACE));
	}

	@Test
	public void registerOpenAndDeleteByHce() throws Exception
	{
		launch();
		IBinder service = boundService();
		DoorStation door = new DoorStation(tpm);
		String tpmId = MyMath.getHexStrFromByteArr(tpm);

		door.function = DoorStation.REGISTER;
		// Cleared so that popup() reflects only this run's toast.
		ShadowToast.reset();
		assertEquals(DoorStation.REGISTER, door.readPhone(service));
		assertEquals(text(R.string.registerSuccess), popup());
		assertNotNull(db.operation("getOSRandom", tpmId));

		// After registering, the unlock uses the stored key and the door reports 6.
		door.function = DoorStation.UNLOCK;
		assertEquals(6, door.readPhone(service));

		door.function = DoorStation.DELETE;
		assertEquals(DoorStation.DELETE, door.readPhone(service));
		assertEquals(text(R.string.DeleteSuccess), popup());
		assertNull(db.operation("getOSRandom", tpmId));
		// With the row deleted, the same unlock now yields 7.
		door.function = DoorStation.UNLOCK;
		assertEquals(7, door.readPhone(service));
	}

	@Test
	public void selectWhileTheScreenIsPausedBringsTheAppUp() throws Exception
	{
		ActivityController<? extends Activity> nfc = launch();
		IBinder service = boundService();
		nfc.pause();
		new DoorStation(tpm).readPhone(service);
		Intent started = nextStarted();
		assertEquals(EntryActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("hceselect", started.getStringExtra("intentselect"));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
