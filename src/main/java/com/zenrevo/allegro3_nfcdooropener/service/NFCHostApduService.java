/*
 * Answers a door reader on the phone's behalf. A SELECT of the app's AID gets an immediate OK,
 * resets the exchange and may bring the app up. Any other command APDU is handed off and answered
 * later. The reply comes back as a message to mHandler, which passes it to sendResponseApdu, and
 * deactivation is forwarded the same way.
 */
package com.zenrevo.allegro3_nfcdooropener.service;

import android.annotation.TargetApi;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zenrevo.allegro3_nfcdooropener.EntryActivity;
import com.zenrevo.allegro3_nfcdooropener.NFCActivity;
import com.zenrevo.allegro3_nfcdooropener.msg.MyMsg;
import com.zenrevo.allegro3_nfcdooropener.thread.HCECommThread;

import java.util.Arrays;

/**
 * The phone as the door's card: APDUs go to HCECommThread, whose replies come back as message 24.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class NFCHostApduService extends HostApduService 
{
	// SELECT by name of the AID in res/xml/apduservice.xml
	private static final byte[] selectAid = {0x00, (byte) 0xa4, 0x04, 0x00, 0x07,
			(byte) 0xf0, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06};
	/**
	 * ISO 7816 success status word, the whole reply to SELECT.
	 */
	private static final byte[] statusOk = {(byte) 0x90, 0x00};
	public static Handler mHandler = null;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Built in onCreate on the service's main thread, so sendResponseApdu runs there whichever
		// thread posted the reply.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == MyMsg.MSG_HCEREPLY)
				{
					sendResponseApdu((byte[]) msg.obj);
				}
			}
		};
	}
	
	@Override
	public byte[] processCommandApdu(byte[] apdu, Bundle extras)
	{
		// Only the prefix is compared, so trailing bytes such as Le still match.
		if (apdu.length >= selectAid.length && Arrays.equals(Arrays.copyOf(apdu, selectAid.length), selectAid))
		{
			sendToThread(MyMsg.MSG_HCESELECT, null);
			// Unless nfcActivityState is 0, EntryActivity is started as a new task carrying the
			// hceselect extra.
			if (NFCActivity.nfcActivityState != 0)
			{
				Intent intent = new Intent(this, EntryActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("intentselect", "hceselect");
				startActivity(intent);
			}
			return statusOk;
		}
		sendToThread(MyMsg.MSG_HCEAPDU, apdu);
		// Null defers the answer until sendResponseApdu sends it.
		return null;
	}
	
	@Override
	public void onDeactivated(int reason)
	{
		sendToThread(MyMsg.MSG_HCEDEACTIVATED, null);
	}
	
	private void sendToThread(int what, byte[] apdu)
	{
		// Messages are dropped until HCECommThread has built its handler.
		if (HCECommThread.sHandler != null)
		{
			HCECommThread.sHandler.obtainMessage(what, apdu).sendToTarget();
		}
	}
}
