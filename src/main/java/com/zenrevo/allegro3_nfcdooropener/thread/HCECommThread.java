/*
 * Runs a looper thread that plays the phone's side of the door exchange over host card emulation.
 * NFCHostApduService posts select, deactivation and command messages to sHandler. A working-mode
 * frame records the station's TPM ID and is answered with the phone ID and an 8-byte DES block. A
 * later result frame stores, replaces or deletes the station key in the database and reports the
 * outcome to NFCActivity.mHandler. strTPMID and key carry state between those two frames and are
 * cleared on every select or deactivation.
 */
package com.zenrevo.allegro3_nfcdooropener.thread;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenrevo.allegro3_nfcdooropener.NFCActivity;
import com.zenrevo.allegro3_nfcdooropener.db.DatabaseHelper;
import com.zenrevo.allegro3_nfcdooropener.math.DESUtils;
import com.zenrevo.allegro3_nfcdooropener.math.MyMath;
import com.zenrevo.allegro3_nfcdooropener.msg.MyMsg;
import com.zenrevo.allegro3_nfcdooropener.service.NFCHostApduService;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * HCE exchange: the door, as reader, sends the frames its card answers in the tag exchange, and
 * the phone answers with the frames it sends there.
 */
public class HCECommThread extends Thread 
{
	/**
	 * Bound to this thread's looper in run(), so dealApdu and its database work run here, not on
	 * the service's thread.
	 */
	public static Handler sHandler = null;
	// true once sHandler exists
	public static boolean bHCECommThreadRunning = false;
	/**
	 * Sent as arg1 for statuses 8 and 4; statuses 9 and 5 send this value plus one.
	 */
	public static byte execFuncSuccess = 0;
	private static final byte[] statusOk = {(byte) 0x90, 0x00};
	private Activity activity = null;
	private String strTPMID = null;
	private byte[] key = null;
	
	public HCECommThread(Activity activity)
	{
		this.activity = activity;
	}
	
	public void run()
	{
		// prepare() must come before new Handler() so that the handler binds to this thread's
		// queue.
		Looper.prepare();
		sHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == MyMsg.MSG_HCEAPDU)
				{
					NFCHostApduService.mHandler.obtainMessage(MyMsg.MSG_HCEREPLY, dealApdu((byte[]) msg.obj)).sendToTarget();
				}
				else if (msg.what == MyMsg.MSG_HCESELECT || msg.what == MyMsg.MSG_HCEDEACTIVATED)
				{
					strTPMID = null;
					key = null;
				}
			}
		};
		// Set only once sHandler exists, so anything polling the flag can post straight away;
		// HceTest waits on it.
		bHCECommThreadRunning = true;
		Looper.loop();
	}
	
	private byte[] dealApdu(byte[] apdu)
	{
		// 26 bytes covers the 6 header bytes, the 12 TPM ID bytes and the 8 random bytes, so every
		// index that reqExecFunction reads exists.
		if (apdu.length >= 26 && apdu[0] == (byte) 0xd0 && apdu[1] == 0x16 && apdu[3] == 0x00)
		{
			return reqExecFunction(apdu);
		}
		// A result frame is acted on only after a working-mode frame has set strTPMID in the same
		// exchange; either way the reply is 90 00.
		if (apdu.length >= 6 && apdu[0] == (byte) 0xd0 && apdu[1] == 0x0e && apdu[3] == 0x01 && strTPMID != null)
		{
			dealResult(apdu[5]);
		}
		return statusOk;
	}
	
	//working-mode frame: d0 16 id 00, mode, type, TPM ID 12, random 8
	private byte[] reqExecFunction(byte[] apdu)
	{
		byte type = apdu[5];
		strTPMID = MyMath.getHexStrFromByteArr(Arrays.copyOfRange(apdu, 6, 18));
		byte[] random = Arrays.copyOfRange(apdu, 18, 26);
		MyMath myMath = new MyMath();
		// Null when this station has no stored key.
		String keyCipher = new DatabaseHelper(activity).operation("getOSRandom", strTPMID);
		// Reply layout: d0 10, the request's id byte, 01, the phone ID at 4-11, the DES block at
		// 12-19, then 90 00 at 20-21, with frame[21] left at 0.
		byte[] frame = new byte[22];
		frame[0] = (byte) 0xd0;
		frame[1] = 0x10;
		frame[2] = apdu[2];
		frame[3] = 0x01;
		System.arraycopy(getPhoneID(), 0, frame, 4, 8);
		try {
			byte[] cypher;
			// Type 0 reuses the station's stored key, or draws a random one when none is stored,
			// and sends it encrypted; key is kept for dealResult.
			if (type == 0)
			{
				// a new key offered under the all-zero register key
				if (keyCipher != null)
				{
					key = myMath.getCommunicationKeyCleanText(keyCipher);
				}
				else
				{
					key = new byte[8];
					new SecureRandom().nextBytes(key);
				}
				cypher = DESUtils.desEncrypt(new byte[8], key);
			}
			else
			{
				// Other types encrypt the door's random with the stored key.
				cypher = DESUtils.desEncrypt(keyCipher != null ? myMath.getCommunicationKeyCleanText(keyCipher) : new byte[8], random);
			}
			System.arraycopy(cypher, 0, frame, 12, 8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		frame[20] = (byte) 0x90;
		return frame;
	}
	
	//result frame: d0 0e id 01, x, status, ...
	private void dealResult(byte status)
	{
		DatabaseHelper db = new DatabaseHelper(activity);
		// Whether a row already exists decides between update and add, and whether a delete runs.
		boolean stored = db.operation("getOSRandom", strTPMID) != null;
		// Status 8 saves key, encrypted with the store key; status 9 only reports. Any status
		// other than 8, 9, 4 or 5 does nothing.
		if (status == 8 || status == 9)
		{
			if (status == 8)
			{
				String keyCipher = new MyMath().getCommunicationKeyCipherText(key);
				if (stored)
				{
					db.operation("updateOSPWD", keyCipher, strTPMID);
				}
				else
				{
					db.operation("addOS", keyCipher, strTPMID);
				}
			}
			NFCActivity.mHandler.obtainMessage(MyMsg.MSG_RegisterHCE, status == 8 ? execFuncSuccess : execFuncSuccess + 1, 0).sendToTarget();
		}
		else if (status == 4 || status == 5)
		{
			// Status 4 deletes the row if there is one; status 5 only reports.
			if (status == 4 && stored)
			{
				db.operation("deleteOS", strTPMID);
			}
			NFCActivity.mHandler.obtainMessage(MyMsg.MSG_DeleteOneHCE, status == 4 ? execFuncSuccess : execFuncSuccess + 1, 0).sendToTarget();
		}
	}
	
	//the phone ID as 8 bytes, read as PrivateProtocolStack reads it
	private byte[] getPhoneID()
	{
		try {
			// A decimal phone ID becomes 8 big-endian bytes; for example, "123" gives 00 00 00 00
			// 00 00 00 7B.
			return MyMath.longToByteArray(Long.parseLong(NFCActivity.phoneID));
		} catch (NumberFormatException e) {
			// A non-decimal ID is read as hex and right-aligned in 8 bytes; for example, "9f3a"
			// gives six zero bytes, then 9F 3A.
			return MyMath.imeiHexStringToBytes(NFCActivity.phoneID);
		}
	}
}
