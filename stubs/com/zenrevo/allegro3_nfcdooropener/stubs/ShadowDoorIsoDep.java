package com.zenrevo.allegro3_nfcdooropener.stubs;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

/**
 * Stand-in for the NFC radio: every IsoDep frame goes to the door station in reach.
 */
@Implements(IsoDep.class)
public class ShadowDoorIsoDep extends ShadowIsoDep
{
	@Implementation
	protected byte[] transceive(byte[] data) throws IOException
	{
		if (DoorStation.current == null)
		{
			throw new IOException("no door station in reach");
		}
		return DoorStation.current.transceive(data);
	}
}
