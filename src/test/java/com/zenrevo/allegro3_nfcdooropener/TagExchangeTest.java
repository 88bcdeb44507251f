/*
 * Drives the NFC screen against simulated door stations and checks the results. Each test launches
 * the screen and waits for the communication thread to run. It then hands the screen tags whose
 * IsoDep frames the DoorStation in DoorStation.current answers. It checks the popup text, the
 * database rows and the door's own state. hold sets DoorStation.current before every tag, because
 * the IsoDep shadow sends each frame to that one door.
 */
package com.zenrevo.allegro3_nfcdooropener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.zenrevo.allegro3_nfcdooropener.math.MyMath;
import com.zenrevo.allegro3_nfcdooropener.stubs.AppStart;
import com.zenrevo.allegro3_nfcdooropener.stubs.DoorStation;
import com.zenrevo.allegro3_nfcdooropener.thread.NFCCommunicationThread;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class TagExchangeTest extends AppTest
{
	/**
	 * Two door identities that differ only in their first byte, so each is stored as a separate
	 * station.
	 */
	private static final byte[] tpm1 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
	private static final byte[] tpm2 = {2, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

	private static Intent tagIntent(int tech)
	{
		// A tag that lists just the one technology given, so a test can offer ISO-DEP or a kind
		// the screen turns away.
		Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {tech}, new Bundle[] {new Bundle()}, 0L);
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	private ActivityController<? extends Activity> nfcScreen() throws Exception
	{
		ActivityController<? extends Activity> nfc = launch();
		// Returns only once the communication thread has set its running flag, so the first tag
		// cannot arrive before the thread is there to take it.
		while (!NFCCommunicationThread.bNFCCommunicationThreadRunning)
		{
			Thread.sleep(5);
		}
		return nfc;
	}

	// the phone held to a door: the tag reaches the resumed screen by foreground dispatch
	private static String hold(ActivityController<? extends Activity> nfc, DoorStation door, int function) throws Exception
	{
		door.function = function;
		// Every IsoDep frame goes to DoorStation.current, so this line chooses which door answers
		// the tag.
		DoorStation.current = door;
		// Clears earlier toasts so that the popup awaited below is the one this tag raises.
		ShadowToast.reset();
		nfc.newIntent(tagIntent(TagTechnology.ISO_DEP));
		return awaitPopup();
	}

	@Test
	public void registerThenOpenTheDoor() throws Exception
	{
		ActivityController<? extends Activity> nfc = nfcScreen();
		DoorStation door = new DoorStation(tpm1);
		assertEquals(text(R.string.registerSuccess), hold(nfc, door, DoorStation.REGISTER));
		// The value stored for tpm1's station, looked up by the station's hex identity.
		String stored = db.operation("getOSRandom", MyMath.getHexStrFromByteArr(tpm1));
		assertTrue(db.hasItemByType("Outdoor Station 1"));
		// The stored string differs from the door's key yet cleans back to it, so the key is not
		// kept as plain hex.
		assertEquals(MyMath.getHexStrFromByteArr(door.key), MyMath.getHexStrFromByteArr(new MyMath().getCommunicationKeyCleanText(stored)));
		assertFalse(stored.equals(MyMath.getHexStrFromByteArr(door.key)));

		assertEquals(text(R.string.openDoorSuccess), hold(nfc, door, DoorStation.UNLOCK));
		// After a successful opening the screen is still open at 4 seconds and is finishing by 5.
		shadowOf(nfc.get().getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(nfc.get().isFinishing());
		shadowOf(nfc.get().getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(nfc.get().isFinishing());
	}

	@Test
	public void registeringAgainKeepsTheStoredKey() throws Exception
	{
		ActivityController<? extends Activity> nfc = nfcScreen();
		DoorStation door = new DoorStation(tpm1);
		hold(nfc, door, DoorStation.REGISTER);
		byte[] first = door.key;
		assertEquals(text(R.string.registerSuccess), hold(nfc, door, DoorStation.REGISTER));
		// Registering a second time leaves the door holding the same key and adds no second
		// station row.
		assertEquals(MyMath.getHexStrFromByteArr(first), MyMath.getHexStrFromByteArr(door.key));
		assertFalse(db.hasItemByType("Outdoor Station 2"));
	}

	@Test
	public void doorWithoutThePhonesKeyStaysShut() throws Exception
	{
		ActivityController<? extends Activity> nfc = nfcScreen();
		DoorStation door = new DoorStation(tpm1);
		assertEquals(text(R.string.RegisterNotYet), hold(nfc, door, DoorStation.UNLOCK));
		hold(nfc, door, DoorStation.REGISTER);
		// With any key other than the registered one, the door's check of the phone's cypher
		// fails, execute returns 7 and the fail popup shows.
		door.key = new byte[] {9, 9, 9, 9, 9, 9, 9, 9};
		assertEquals(text(R.string.openDoorFail), hold(nfc, door, DoorStation.UNLOCK));
		// tpm2 was never registered, so the phone has no key to offer that door.
		assertEquals(text(R.string.RegisterNotYet), hold(nfc, new DoorStation(tpm2), DoorStation.UNLOCK));
	}

	@Test
	public void deleteRemovesTheStationAndRenumbersTheRest() throws Exception
	{
		ActivityController<? extends Activity> nfc = nfcScreen();
		DoorStation door1 = new DoorStation(tpm1);
		DoorStation door2 = new DoorStation(tpm2);
		hold(nfc, door1, DoorStation.REGISTER);
		hold(nfc, door2, DoorStation.REGISTER);
		// Station 2 gets a remark; once station 1 is deleted the same remark is found under number
		// 1, and no station 2 remains.
		db.operation("modifyOS", 2, "Back gate");
		assertEquals(text(R.string.DeleteSuccess), hold(nfc, door1, DoorStation.DELETE));
		assertNull(db.operation("getOSRandom", MyMath.getHexStrFromByteArr(tpm1)));
		assertNotNull(db.operation("getOSRandom", MyMath.getHexStrFromByteArr(tpm2)));
		assertEquals("Back gate", db.operation("getOSRemark", 1));
		assertFalse(db.hasItemByType("Outdoor Station 2"));
	}

	@Test
	public void doorErrorsAndOtherTags() throws Exception
	{
		ActivityController<? extends Activity> nfc = nfcScreen();
		DoorStation door = new DoorStation(tpm1);
		// A busy door answers the second frame with error byte 0 and a failing one with 1, and
		// each case gives its own popup.
		door.busy = true;
		assertEquals(text(R.string.TPMBusy), hold(nfc, door, DoorStation.UNLOCK));
		door.busy = false;
		door.failing = true;
		assertEquals(text(R.string.communicationFail), hold(nfc, door, DoorStation.UNLOCK));
		door.failing = false;
		// In mode 1 the door skips authentication and answers with result at once; 10 is LIGHT.
		door.mode = 1;
		door.result = 10;
		assertEquals(text(R.string.openLightSuccess), hold(nfc, door, DoorStation.UNLOCK));
		ShadowToast.reset();
		((NFCActivity) nfc.get()).onTagDiscovered((Tag) tagIntent(TagTechnology.ISO_DEP).getParcelableExtra(NfcAdapter.EXTRA_TAG));
		assertEquals(text(R.string.openLightSuccess), awaitPopup());

		ShadowToast.reset();
		// A tag without ISO-DEP is rejected.
		nfc.newIntent(tagIntent(TagTechnology.NFC_A));
		assertEquals(text(R.string.UnSupportTag), awaitPopup());
	}

	@Test
	public void heartbeatKeepsTheLinkUntilTheScreenStops() throws Exception
	{
		ActivityController<? extends Activity> nfc = nfcScreen();
		DoorStation door = new DoorStation(tpm1);
		hold(nfc, door, DoorStation.REGISTER);
		// Heartbeats are sent from the communication thread, so real time must pass; after the
		// screen stops, the count must stay the same.
		Thread.sleep(1500);
		assertTrue(door.heartbeats > 0);
		nfc.pause().stop();
		int sent = door.heartbeats;
		Thread.sleep(1500);
		assertEquals(sent, door.heartbeats);
	}

	@Test
	public void tagThatStartsTheAppIsHandedOn() throws Exception
	{
		DoorStation.current = new DoorStation(tpm1);
		DoorStation.current.function = DoorStation.REGISTER;
		// The tag starts the app at EntryActivity; follow runs each screen that is started in
		// turn, and the NFC screen it reaches must still handle the tag.
		Activity nfc = AppStart.follow(tagIntent(TagTechnology.ISO_DEP).setClass(app, EntryActivity.class)).get();
		assertTrue(nfc instanceof NFCActivity);
		assertEquals(text(R.string.registerSuccess), awaitPopup());
	}
}
