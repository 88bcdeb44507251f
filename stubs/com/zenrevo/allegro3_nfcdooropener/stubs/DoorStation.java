package com.zenrevo.allegro3_nfcdooropener.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.zenrevo.allegro3_nfcdooropener.math.DESUtils;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Stand-in for the door station, a device that can't be had here. As a card (through
 * ShadowDoorIsoDep) it answers the phone's frames; as a reader it sends its frames to the phone's
 * HCE service. It keeps the key a phone registers and checks the phone's cypher against it.
 */
public class DoorStation
{
	public static final int UNLOCK = 6, REGISTER = 8, DELETE = 4, LIGHT = 10;
	private static final byte[] OK = {(byte) 0x90, 0x00};
	// the door the phone is held to
	public static DoorStation current = null;

	public int function = UNLOCK;
	// 0 is the authentication mode; in any other the door answers result at once
	public byte mode = 0;
	public byte result = 1;
	public boolean busy = false;
	public boolean failing = false;
	public byte[] key = null;
	public int heartbeats = 0;
	public final byte[] tpmId;
	private final byte[] random = new byte[8];

	public DoorStation(byte[] tpmId)
	{
		this.tpmId = tpmId;
	}

	// type 0 asks the phone for a new key
	public byte type()
	{
		return (byte) (function == REGISTER ? 0 : 1);
	}

	// the card's answer to one frame of the phone
	public byte[] transceive(byte[] frame)
	{
		byte id = frame[2];
		if (frame[3] == 0x7f)
		{
			heartbeats++;
			return OK;
		}
		if (frame[3] == 0x00)
		{
			if (mode != 0)
			{
				return join(new byte[] {(byte) 0xd0, 0x0e, id, 0x00, mode, result}, tpmId, OK);
			}
			new SecureRandom().nextBytes(random);
			return join(new byte[] {(byte) 0xd0, 0x16, id, 0x00, mode, type()}, tpmId, random, OK);
		}
		if (busy || failing)
		{
			return new byte[] {(byte) 0xd0, 0x01, id, 0x7f, (byte) (busy ? 0 : 1), (byte) 0x90, 0x00};
		}
		byte status = execute(Arrays.copyOfRange(frame, 12, 20));
		return join(new byte[] {(byte) 0xd0, 0x0e, id, 0x01, 0x00, status}, tpmId, OK);
	}

	// the door as reader: SELECT, its working-mode frame and the result frame; returns the status
	public byte readPhone(IBinder service) throws Exception
	{
		send(service, new byte[] {0x00, (byte) 0xa4, 0x04, 0x00, 0x07, (byte) 0xf0, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x00});
		new SecureRandom().nextBytes(random);
		byte[] reply = send(service, join(new byte[] {(byte) 0xd0, 0x16, 0x00, 0x00, mode, type()}, tpmId, random));
		byte status = execute(Arrays.copyOfRange(reply, 12, 20));
		send(service, join(new byte[] {(byte) 0xd0, 0x0e, 0x01, 0x01, 0x00, status}, tpmId));
		return status;
	}

	private byte execute(byte[] cypher)
	{
		try {
			switch (function)
			{
			case REGISTER:
				key = DESUtils.desDecrypt(new byte[8], cypher);
				return REGISTER;
			case DELETE:
				key = null;
				return DELETE;
			case UNLOCK:
				return (byte) (key != null && Arrays.equals(DESUtils.desEncrypt(key, random), cypher) ? 6 : 7);
			default:
				return (byte) function;
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// stands for Android's NFC service, which a HostApduService answers through
	private static byte[] reply = null;
	private static final Messenger nfcService = new Messenger(new IMessenger.Stub() {
		public void send(Message m) {
			reply = m.getData().getByteArray("data");
		}
	});

	// one APDU to a HostApduService binder, waiting on the main looper for its answer
	private static byte[] send(IBinder service, byte[] apdu) throws Exception
	{
		reply = null;
		Message msg = Message.obtain(null, 0);
		Bundle data = new Bundle();
		data.putByteArray("data", apdu);
		msg.setData(data);
		msg.replyTo = nfcService;
		new Messenger(service).send(msg);
		for (int i = 0; i < 500 && reply == null; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return reply;
	}

	private static byte[] join(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
		{
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}
}
