/*
 * Shows a countdown screen that waits for an NFC tag, hands each tag intent to a background
 * communication thread, and reports the thread's results as pop-up messages. onCreate builds the
 * foreground-dispatch filters, starts the thread unless its running flag is already set, and
 * forwards a launching tag intent. onResume enables dispatch and starts a countdown that finishes
 * the activity when it runs out. dealNewIntentEnable is cleared when an intent is forwarded and
 * set again when mHandler delivers a result, so only one tag exchange is forwarded at a time.
 * Register and delete results also update stored device records through DatabaseHelper.
 */
package com.zenrevo.allegro3_nfcdooropener;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrevo.allegro3_nfcdooropener.customcontroller.CustomDialog;
import com.zenrevo.allegro3_nfcdooropener.customcontroller.PopUp;
import com.zenrevo.allegro3_nfcdooropener.db.DatabaseHelper;
import com.zenrevo.allegro3_nfcdooropener.debug.debug;
import com.zenrevo.allegro3_nfcdooropener.math.MyMath;
import com.zenrevo.allegro3_nfcdooropener.msg.MyMsg;
import com.zenrevo.allegro3_nfcdooropener.nfc_protocol.PrivateProtocolStack;
import com.zenrevo.allegro3_nfcdooropener.phoneinfo.DeviceUUID;
import com.zenrevo.allegro3_nfcdooropener.thread.NFCCommunicationThread;

public class NFCActivityLow extends Activity 
{
	//nfcHandler
	public static Handler mHandler = null;
	
	//NFCIntent
	public static Intent NFCTechIntent = null;
	
	public static Tag tag = null;
	
	// 0 = resumed, 1 = paused, 2 = destroyed
	public static int nfcActivityState = 2;
	
	/**
	 * Filled in onCreate from DeviceUUID.getUUID.
	 */
	public static String phoneID = "";
	private TextView tvTittle=null;
	
	private TextView tvTime = null;
	/**
	 * Null means no countdown is running; startCountDownInsTimer relies on this to keep at most
	 * one.
	 */
	private CountDownInsTimer countDownInsTimer = null;
	private Button nfcButtonMore = null;
	private Button nfcButtonBack = null;
	
	/**
	 * Reopens this same activity with SINGLE_TOP, so tags seen while it is in front arrive through
	 * onNewIntent.
	 */
	private PendingIntent pendingIntent = null;
	private NfcAdapter mAdapter = null;
	private IntentFilter[] intentFiltersArray = null;
	private String[][] techListsArray = null;
	
	/**
	 * Milliseconds: a 30 s wait for a tag, and a 5 s delay before closing after a door or light
	 * success or when the device has no NFC adapter.
	 */
	private int maxWaitTime = 30000;
	private int delayCloseTime = 5000;
	
	// sync dealNewIntent and dealCommunicationResult
	public boolean dealNewIntentEnable = false;
	/**
	 * Only assigned when this instance started the thread itself.
	 */
	private NFCCommunicationThread nfcCommunicationThread = null;
	
	private WebView myWebView = null;
	private RelativeLayout webViewLayout = null;
	private CustomDialog dialogOpenNfcFunc = null;
	
	/**
	 * mHandler is created before the thread is started and before any launch intent is forwarded,
	 * so a result message already has a handler to land on.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_layout);
		phoneID = DeviceUUID.getUUID(this);
		//font
		Typeface myTypeface_Bold = Typeface.createFromAsset(getAssets(),"Roboto-Bold.ttf");
		Typeface myTypeface_Regular = Typeface.createFromAsset(getAssets(),"Roboto-Regular.ttf");
		tvTittle=(TextView)findViewById(R.id.nfc_tv_tittle);
		tvTime = (TextView)findViewById(R.id.nfc_tv_time);
		tvTittle.setTypeface(myTypeface_Bold);
		tvTime.setTypeface(myTypeface_Regular);
		
		//WebView
		webViewLayout = (RelativeLayout)findViewById(R.id.MyWebViewRelativeLayout);
		myWebView = (WebView) findViewById(R.id.MyWebView);
	    
	    localImage();

		nfcButtonMore = (Button)findViewById(R.id.nfc_bt_more);
		nfcButtonBack = (Button)findViewById(R.id.nfc_bt_back);
		Button_Listener handler = new Button_Listener();
		nfcButtonMore.setOnClickListener(handler);
		nfcButtonBack.setOnClickListener(handler);
		// Request code and flags are both 0; the SINGLE_TOP flag sits on the wrapped intent.
		pendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		intentFiltersArray = new IntentFilter[] {ndef, tech, tag};
		// Foreground dispatch matches a tag against one inner array only if the tag supports every
		// tech in it, so this list needs both IsoDep and NfcA.
		techListsArray = new String[][] {new String[] {IsoDep.class.getName(),NfcA.class.getName()}};
		// Null on devices without NFC; onResume checks for that before using it.
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		
		CreateMsgDealMechanism();
		
		// A second instance reuses an already running thread instead of starting another.
		if (NFCCommunicationThread.bNFCCommunicationThreadRunning == false)
		{
			nfcCommunicationThread = new NFCCommunicationThread(this);
			nfcCommunicationThread.start();	
		}
		
		// Cleared again straight away if the activity was launched by a TECH or TAG discovered
		// intent, which is forwarded to the thread at once; an NDEF discovered launch is not
		// forwarded here.
		dealNewIntentEnable = true;
		
		if((NfcAdapter.ACTION_TECH_DISCOVERED.equals(getIntent().getAction()))
				||(NfcAdapter.ACTION_TAG_DISCOVERED.equals(getIntent().getAction())))
		{
			dealNewIntentEnable = false;
			sendTechIntentMsgToCommunicationThread();
		}
	}

	/**
	 * Shows the animated gif from the app assets in the WebView on a transparent background; any
	 * exception is printed and the screen carries on without it.
	 */
	private void localImage()
	{
		try {
	    	myWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	        myWebView.getSettings().setSupportZoom(false);
	        myWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			//transparent background behind the gif
	    	myWebView.setBackgroundColor(Color.TRANSPARENT);
			String url = "file:///android_asset/nfcgif.gif";
			myWebView.loadUrl(url);
	        myWebView.clearCache(true); 
	      
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * The countdown is cancelled so its onFinish cannot fire on a destroyed activity. The WebView
	 * is blanked, stopped, detached from its layout and then destroyed. The dialog is dismissed
	 * only if it is showing, and the field is cleared only in that case.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		nfcActivityState = 2;
		cancelCountDownInsTimer();
		
		// release the webview
		myWebView.loadUrl("about:blank");
		myWebView.stopLoading();
		myWebView.setVisibility(View.GONE);
		webViewLayout.removeView(myWebView);
		myWebView.removeAllViews();
		myWebView.destroy();
		myWebView = null;

		if (dialogOpenNfcFunc != null) 
		{ 
			if (dialogOpenNfcFunc.isShowing()) 
			{  
				dialogOpenNfcFunc.dismiss(); 
				dialogOpenNfcFunc = null;
			}
		}
	}
	
	/**
	 * Re-enables tag intents for the next time the activity is shown and stops the protocol
	 * heartbeat timer.
	 */
	protected void onStop()
	{
		super.onStop();
		dealNewIntentEnable = true;
		PrivateProtocolStack.cancelHeartBeatTimer();
	}

	/**
	 * Three cases: with no adapter, a pop-up appears and the screen closes after delayCloseTime;
	 * with NFC turned off, the settings dialog is shown and neither the countdown nor dispatch
	 * starts; otherwise the 30 s countdown starts and foreground dispatch is enabled.
	 */
	protected void onResume()
	{
		super.onResume();
		
		nfcActivityState = 0;
		if(mAdapter == null)
		{
			new PopUp().makeText(NFCActivityLow.this, getString(R.string.noNFC)).setDuration(Toast.LENGTH_SHORT).show();
			startDelayCloseTimer();
		}
		else if (mAdapter.isEnabled() == false)
		{
			OpenEnableNFCDialog();
		}
		else
		{
			// Does nothing if a countdown already exists, so a pause and resume keeps the running
			// countdown instead of restarting it.
			startCountDownInsTimer(maxWaitTime);
			mAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
		}
	}
	
	private class MyWebViewClient extends WebViewClient
	{
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			view.loadUrl(url);
			return true;
		}
	}
	
	@Override  
    protected void onPause() 
	{  
        // Foreground dispatch enabled in onResume is switched off here, before the activity leaves
        // the foreground.
        super.onPause();   
        
        nfcActivityState = 1;
        
        if (mAdapter != null)
        	mAdapter.disableForegroundDispatch(this);
    }  
	
	/**
	 * Spins on the calling thread until the communication thread reports it is running, then
	 * forwards the intent that launched the activity.
	 */
	private void sendTechIntentMsgToCommunicationThread()
	{
		// wait until the communication thread is running
		while (NFCCommunicationThread.bNFCCommunicationThreadRunning == false){}
		
		sendNewTechIntentMsgToThread(getIntent());
	}
	
	private void enterMoreListViewActivity()
	{
		Intent intent = new Intent();
		intent.setClass(this, MoreListViewActivity.class);
		// The list screen is started as a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * Reuses the dialog built earlier if there is one. It cannot be cancelled, so one of the two
	 * buttons must be pressed: the positive one opens the system NFC settings, the negative one
	 * closes this activity. Its width is 90% of the display width, e.g. 1080 px gives 972 px.
	 */
	private void OpenEnableNFCDialog()
	{
		if(dialogOpenNfcFunc != null)
			dialogOpenNfcFunc.show();
		else
		{
			dialogOpenNfcFunc = new CustomDialog.Builder(this)     
	        .setDialogWidth((int) (getWindowManager().getDefaultDisplay().getWidth()*0.9)) 
	        .setCancelable(false)    
	        .setTitle(getString(R.string.NFCTitle))      
	        .setMessage(R.string.enableNFC)      
	        .setPositiveButton(getString(R.string.sure),       
		      new DialogInterface.OnClickListener() 
		      {      
		       	public void onClick(DialogInterface dialog, int whichButton) 
		       	{ 
		       		Intent NFCSettingsIntent = new Intent(Settings.ACTION_NFC_SETTINGS);
					NFCSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(NFCSettingsIntent);
					dialog.dismiss();  
		       	} 
	      	})      
	      	.setNegativeButton(getString(R.string.cancle),      
	      		new DialogInterface.OnClickListener() {      
	      		public void onClick(DialogInterface dialog, int which) {      
	      			dialog.dismiss();      
	      			finish();
	      		} 
	        })    
	        .create(); 
		}
	}
	
	// forwards communication results from the NFC communication thread
	private void CreateMsgDealMechanism()
	{
		// Handler() binds to the looper of the creating thread, here the UI thread, so
		// dealCommunicationResult can update the UI directly. A what value not listed falls to
		// default and leaves dealNewIntentEnable unchanged.
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch(msg.what)
				{
				case MyMsg.MSG_ConnectFail:
					dealCommunicationResult(MyMsg.MSG_ConnectFail, msg.arg1);
					break;
				case MyMsg.MSG_CommunicationFail:
					dealCommunicationResult(MyMsg.MSG_CommunicationFail, msg.arg1);
					break;
				case MyMsg.MSG_TPMBusy:
					dealCommunicationResult(MyMsg.MSG_TPMBusy, msg.arg1);
					break;
				case MyMsg.MSG_RegisterNotYet:
					dealCommunicationResult(MyMsg.MSG_RegisterNotYet, msg.arg1);
					break;
				case MyMsg.MSG_UnLock:
					dealCommunicationResult(MyMsg.MSG_UnLock, msg.arg1);
					break;
				case MyMsg.MSG_EnterAdmin:
					dealCommunicationResult(MyMsg.MSG_EnterAdmin, msg.arg1);
					break;
				case MyMsg.MSG_EnterRegisterUserMode:
					dealCommunicationResult(MyMsg.MSG_EnterRegisterUserMode, msg.arg1);
					break;
				case MyMsg.MSG_EnterDeleteUserMode:
					dealCommunicationResult(MyMsg.MSG_EnterDeleteUserMode, msg.arg1);
					break;
				case MyMsg.MSG_EnterRegisterAdminMode:
					dealCommunicationResult(MyMsg.MSG_EnterRegisterAdminMode, msg.arg1);
					break;
				case MyMsg.MSG_EnterDeleteAdminMode:
					dealCommunicationResult(MyMsg.MSG_EnterDeleteAdminMode, msg.arg1);
					break;
				case MyMsg.MSG_PreEnterDeleteAllUserMode:
					dealCommunicationResult(MyMsg.MSG_PreEnterDeleteAllUserMode, msg.arg1);
					break;
				case MyMsg.MSG_EnterDeleteAllUserMode:
					dealCommunicationResult(MyMsg.MSG_EnterDeleteAllUserMode, msg.arg1);
					break;
				case MyMsg.MSG_DeleteAllUser:
					dealCommunicationResult(MyMsg.MSG_DeleteAllUser, msg.arg1);
					break;
				case MyMsg.MSG_DeleteOne:
					dealCommunicationResult(MyMsg.MSG_DeleteOne, msg.arg1);
					break;
				case MyMsg.MSG_Register:
					dealCommunicationResult(MyMsg.MSG_Register, msg.arg1);
					break;
				case MyMsg.MSG_RegisterAlready:
					dealCommunicationResult(MyMsg.MSG_RegisterAlready, msg.arg1);
					break;
				case MyMsg.MSG_NotAllowed:
					dealCommunicationResult(MyMsg.MSG_NotAllowed, msg.arg1);
					break;
				case MyMsg.MSG_Light:
					dealCommunicationResult(MyMsg.MSG_Light, msg.arg1);
					break;
				case MyMsg.MSG_UnSupportTag:
					dealCommunicationResult(MyMsg.MSG_UnSupportTag, msg.arg1);
					break;
				default:
					break;
				}
			}
		};
	}
	
	/**
	 * Cancels and drops the countdown so the next start creates a fresh one.
	 */
	private void cancelCountDownInsTimer()
	{
		if(countDownInsTimer != null)
		{		
			countDownInsTimer.cancel();
			countDownInsTimer = null;
		}
	}
	private void resetCountDownInsTimer(int countDownTime)
	{
		cancelCountDownInsTimer();
		startCountDownInsTimer(countDownTime);
	}
	private void startCountDownInsTimer(int countDownTime)
	{
		if(countDownInsTimer == null)
		{
			// Ticks every 500 ms.
			countDownInsTimer = new CountDownInsTimer(countDownTime,500L);
			countDownInsTimer.start();
		}
	}
	
	
	/**
	 * Blocks new tag intents and restarts the countdown at 5 s; when it ends, onFinish closes the
	 * activity.
	 */
	private void startDelayCloseTimer()
	{
		dealNewIntentEnable = false;
		resetCountDownInsTimer(delayCloseTime);
	}
	
	/**
	 * Every handled result sets dealNewIntentEnable back to true so the next tag is accepted.
	 * MSG_ConnectFail does only that and shows no message.
	 */
	private void dealCommunicationResult(int result,int arg)
	{
		switch(result)
		{
		case MyMsg.MSG_ConnectFail:
			dealNewIntentEnable = true;
			break;
		case MyMsg.MSG_CommunicationFail:
			new PopUp().makeText(NFCActivityLow.this, getString(R.string.communicationFail)).setDuration(Toast.LENGTH_SHORT).show();
			dealNewIntentEnable = true;
			break;
		case MyMsg.MSG_TPMBusy:
			new PopUp().makeText(NFCActivityLow.this, getString(R.string.TPMBusy)).setDuration(Toast.LENGTH_SHORT).show();
			dealNewIntentEnable = true;
			break;
		case MyMsg.MSG_RegisterNotYet:
			new PopUp().makeText(NFCActivityLow.this, getString(R.string.RegisterNotYet)).setDuration(Toast.LENGTH_SHORT).show();
			dealNewIntentEnable = true;
			break;
		case MyMsg.MSG_UnLock:
			if(arg == PrivateProtocolStack.execFuncSuccess)
			{
				// startDelayCloseTimer clears the flag, but the line after the if sets it true
				// again, so tags are still forwarded during the 5 s before closing.
				startDelayCloseTimer();
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.openDoorSuccess)).setDuration(Toast.LENGTH_SHORT).show();
			}
			else
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.openDoorFail)).setDuration(Toast.LENGTH_SHORT).show();
			dealNewIntentEnable = true;
			break;
		case MyMsg.MSG_EnterAdmin:
			if(arg == PrivateProtocolStack.execFuncSuccess)
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.EnterAdmin)).setDuration(Toast.LENGTH_SHORT).show();
			else
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.EnterAdminFail)).setDuration(Toast.LENGTH_SHORT).show();
			dealNewIntentEnable = true;
			break;
		case MyMsg.MSG_EnterRegisterUserMode:
			if(arg == PrivateProtocolStack.execFuncSuccess)
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.EnterRegisterUserMode)).setDuration(Toast.LENGTH_SHORT).show();
			else
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.EnterRegisterUserModeFail)).setDuration(Toast.LENGTH_SHORT).show();
			dealNewIntentEnable = true;
			break;
		case MyMsg.MSG_EnterDeleteUserMode:
			if(arg == PrivateProtocolStack.execFuncSuccess)
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.EnterDeleteUserMode)).setDuration(Toast.LENGTH_SHORT).show();
			else
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.EnterDeleteUserModeFail)).setDuration(Toast.LENGTH_SHORT).show();
			dealNewIntentEnable = true;
			break;
		case MyMsg.MSG_EnterRegisterAdminMode:
			if(arg == PrivateProtocolStack.execFuncSuccess)
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.EnterRegisterAdminMode)).setDuration(Toast.LENGTH_SHORT).show();
			else
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.EnterRegisterAdminModeFail)).setDuration(Toast.LENGTH_SHORT).show();
			dealNewIntentEnable = true;
			break;
		case MyMsg.MSG_EnterDeleteAdminMode:
			if(arg == PrivateProtocolStack.execFuncSuccess)
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.EnterDeleteAdminMode)).setDuration(Toast.LENGTH_SHORT).show();
			else
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.EnterDeleteAdminModeFail)).setDuration(Toast.LENGTH_SHORT).show();
			dealNewIntentEnable = true;
			break;
		case MyMsg.MSG_PreEnterDeleteAllUserMode:
			if(arg == PrivateProtocolStack.execFuncSuccess)
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.PreEnterDeleteAllUserMode)).setDuration(Toast.LENGTH_SHORT).show();
			else
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.PreEnterDeleteAllUserModeFail)).setDuration(Toast.LENGTH_SHORT).show();
			dealNewIntentEnable = true;
			break;
		case MyMsg.MSG_EnterDeleteAllUserMode:
			if(arg == PrivateProtocolStack.execFuncSuccess)
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.EnterDeleteAllUserMode)).setDuration(Toast.LENGTH_SHORT).show();
			else
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.EnterDeleteAllUserModeFail)).setDuration(Toast.LENGTH_SHORT).show();
			dealNewIntentEnable = true;
			break;
		case MyMsg.MSG_DeleteAllUser:
			if(arg == PrivateProtocolStack.execFuncSuccess)
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.DeleteAllUserSucess)).setDuration(Toast.LENGTH_SHORT).show();
			else
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.DeleteAllUserFail)).setDuration(Toast.LENGTH_SHORT).show();
			dealNewIntentEnable = true;
			break;
		case MyMsg.MSG_DeleteOne:
			if(arg == PrivateProtocolStack.execFuncSuccess)
			{
				DatabaseHelper db_delete = new DatabaseHelper(NFCActivityLow.this);
				// Deletes the stored record for the current device id only if one exists.
				if(db_delete.operation("getOSRandom", PrivateProtocolStack.strTPMID) != null)
					db_delete.operation("deleteOS", PrivateProtocolStack.strTPMID);
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.DeleteSuccess)).setDuration(Toast.LENGTH_SHORT).show();
			}
			else
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.DeleteFail)).setDuration(Toast.LENGTH_SHORT).show();
			dealNewIntentEnable = true;
			break;
		case MyMsg.MSG_Register:
			if(arg == PrivateProtocolStack.execFuncSuccess)
			{
				// Stores the encrypted session key for the device id, updating the existing record
				// or adding a new one.
				MyMath myMath = new MyMath();
				DatabaseHelper db = new DatabaseHelper(NFCActivityLow.this);
				if(db.operation("getOSRandom", PrivateProtocolStack.strTPMID) != null)
					db.operation("updateOSPWD",
							myMath.getCommunicationKeyCipherText(PrivateProtocolStack.key),
							PrivateProtocolStack.strTPMID);
				else
					db.operation("addOS",
							myMath.getCommunicationKeyCipherText(PrivateProtocolStack.key),
							PrivateProtocolStack.strTPMID);
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.registerSuccess)).setDuration(Toast.LENGTH_SHORT).show();
			}
			else
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.registerFail)).setDuration(Toast.LENGTH_SHORT).show();
			dealNewIntentEnable = true;
			break;
		case MyMsg.MSG_RegisterAlready:
			new PopUp().makeText(NFCActivityLow.this, getString(R.string.registerAlready)).setDuration(Toast.LENGTH_SHORT).show();
			dealNewIntentEnable = true;
			break;
		case MyMsg.MSG_NotAllowed:
			new PopUp().makeText(NFCActivityLow.this, getString(R.string.NotAllowed)).setDuration(Toast.LENGTH_SHORT).show();
			dealNewIntentEnable = true;
			break;
		case MyMsg.MSG_Light:
			if(arg == PrivateProtocolStack.execFuncSuccess)
			{
				// Same as the unlock case: closes 5 s later, while still accepting tags because
				// the flag is set again below.
				startDelayCloseTimer();
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.openLightSuccess)).setDuration(Toast.LENGTH_SHORT).show();
			}
			else
				new PopUp().makeText(NFCActivityLow.this, getString(R.string.openLightFail)).setDuration(Toast.LENGTH_SHORT).show();
			dealNewIntentEnable = true;
			break;
		case MyMsg.MSG_UnSupportTag:
			new PopUp().makeText(NFCActivityLow.this, getString(R.string.UnSupportTag)).setDuration(Toast.LENGTH_SHORT).show();
			dealNewIntentEnable = true;
			break;
		}
	}
	
	/**
	 * Tag intents are ignored while an exchange is in progress. Only TECH or TAG discovered
	 * actions are forwarded; after that the flag stays false until mHandler receives a result.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		if(dealNewIntentEnable)
		{
			debug.printStr("(NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()))-->"
					+NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()));
			debug.printStr("(NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))-->"
					+NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()));
			if((NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()))
					||(NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())))
			{
				dealNewIntentEnable = false;
				sendNewTechIntentMsgToThread(intent);
			}
		}
	}
	
	/**
	 * Stops the heartbeat timer before handing over the new intent. If the thread's sHandler is
	 * null the message is dropped and dealNewIntentEnable stays false.
	 */
	private void sendNewTechIntentMsgToThread(Intent intent)
	{
		PrivateProtocolStack.cancelHeartBeatTimer();
		NFCTechIntent = intent;
		Message msg = new Message();
		msg.what = MyMsg.MSG_NEWTechIntent;
        if (NFCCommunicationThread.sHandler != null) NFCCommunicationThread.sHandler.sendMessage(msg);
	}
	
	/**
	 * Shows the seconds left and closes the activity when time runs out. The constructor writes
	 * the starting figure, e.g. 30000 / 1000 = 30 s.
	 */
	private class CountDownInsTimer extends CountDownTimer
	{
		public CountDownInsTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
			//引导用户缩进范围NFC天线
			tvTime.setText(getString(R.string.closer_to_NFC_instructions)+" "+(millisInFuture/1000)+"s!");
		}
		
		@Override
		public void onFinish()
		{	
			finish();	
		}
		@Override
		public void onTick(long millisUntilFinished)
		{
			//引导用户缩进范围NFC天线
			tvTime.setText(getString(R.string.closer_to_NFC_instructions)+" "+((millisUntilFinished+1000L)/1000)+"s!");
		}
	}

	/**
	 * Opening the list cancels the countdown; the field is then null, so onResume starts a fresh
	 * 30 s countdown when the user returns.
	 */
	private class Button_Listener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
			case R.id.nfc_bt_more:
				enterMoreListViewActivity();
				cancelCountDownInsTimer();
				break;
			case R.id.nfc_bt_back:
				finish();
				break;
			}
		}
	}
}
