/*
 * A looper thread whose sHandler takes two messages. One is a new tech intent, whose tag comes
 * from the intent stored by NFCActivity or NFCActivityLow. The other is a new tag already held in
 * NFCActivity.tag. Either tag goes to a fresh PrivateProtocolStack.
 */
package com.zenrevo.allegro3_nfcdooropener.thread;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenrevo.allegro3_nfcdooropener.NFCActivity;
import com.zenrevo.allegro3_nfcdooropener.NFCActivityLow;
import com.zenrevo.allegro3_nfcdooropener.msg.MyMsg;
import com.zenrevo.allegro3_nfcdooropener.nfc_protocol.PrivateProtocolStack;

//runs each tag exchange off the UI thread
public class NFCCommunicationThread extends Thread 
{
	public static Handler sHandler = null;
	// true once sHandler exists
	public static boolean bNFCCommunicationThreadRunning = false;
	private Activity activity = null;
	
	public NFCCommunicationThread(Activity activity)
	{
		this.activity = activity;
	}
	
	public void run()
	{
		Looper.prepare();
		sHandler = new Handler() {
			public void handleMessage(Message msg) {
				Tag tag = null;
				if (msg.what == MyMsg.MSG_NEWTechIntent)
				{
					// KitKat and later read NFCActivity's intent; older releases read
					// NFCActivityLow's.
					Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? NFCActivity.NFCTechIntent : NFCActivityLow.NFCTechIntent;
					tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				}
				else if (msg.what == MyMsg.Msg_NewTag)
				{
					tag = NFCActivity.tag;
				}
				// Other messages, and intents without a tag, are ignored.
				if (tag != null)
				{
					new PrivateProtocolStack(activity).processIsoDepIntent(tag);
				}
			}
		};
		// Set only once sHandler exists, so a poller can post to it at once.
		bNFCCommunicationThreadRunning = true;
		Looper.loop();
	}
}
