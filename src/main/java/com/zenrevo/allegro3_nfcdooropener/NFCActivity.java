/*
 * Runs the NFC screen: it waits for a card or tag, passes each one to NFCCommunicationThread, and
 * shows the result it gets back. An NFC intent or reader-mode tag is stored in the static
 * NFCTechIntent or tag field, and a message is then posted to NFCCommunicationThread.sHandler.
 * Results come back as messages on the static mHandler and go to dealCommunicationResult, which
 * shows a pop-up and, for card register or delete, updates the local database. dealNewIntentEnable
 * lets only one exchange run at a time: forwarding a tag clears it and most results set it again.
 * A countdown timer shows the seconds left and finishes the activity when it expires.
 */
package com.zenrevo.allegro3_nfcdooropener;

import android.annotation.TargetApi;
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
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrevo.allegro3_nfcdooropener.customcontroller.CustomDialog;
import com.zenrevo.allegro3_nfcdooropener.customcontroller.PopUp;
import com.zenrevo.allegro3_nfcdooropener.db.DatabaseHelper;
import com.zenrevo.allegro3_nfcdooropener.math.MyMath;
import com.zenrevo.allegro3_nfcdooropener.msg.MyMsg;
import com.zenrevo.allegro3_nfcdooropener.nfc_protocol.PrivateProtocolStack;
import com.zenrevo.allegro3_nfcdooropener.phoneinfo.DeviceUUID;
import com.zenrevo.allegro3_nfcdooropener.service.NFCHostApduService;
import com.zenrevo.allegro3_nfcdooropener.thread.HCECommThread;
import com.zenrevo.allegro3_nfcdooropener.thread.NFCCommunicationThread;

/**
 * Implements NfcAdapter.ReaderCallback so that tags found in reader mode arrive in
 * onTagDiscovered, in addition to the foreground-dispatch intents that arrive in onNewIntent.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class NFCActivity extends Activity implements NfcAdapter.ReaderCallback{
	
	// define variables
	public static Handler					mHandler 					= null;
	/**
	 * Assigned just before MSG_NEWTechIntent is sent, so it holds the intent that message refers
	 * to.
	 */
	public static Intent					NFCTechIntent				= null;
	/**
	 * Assigned by onTagDiscovered just before Msg_NewTag is posted.
	 */
	public static Tag 						tag							= null;
	// 0 = resumed, 1 = paused, 2 = destroyed
	public static int						nfcActivityState			= 2;
	/**
	 * Empty until onCreate fills it from DeviceUUID.getUUID.
	 */
	public static String 					phoneID						= "";

	private TextView 						tvTime 						= null;
	private TextView 						tvTittle 					= null;
	/**
	 * At most one timer exists at a time. startCountDownInsTimer does nothing while this field is
	 * non-null, so changing the length needs resetCountDownInsTimer.
	 */
	private CountDownInsTimer 				countDownInsTimer 			= null;
	private Button 							nfcButtonMore 				= null;			
	private Button							nfcButtonBack				= null;

	private PendingIntent 					pendingIntent				= null;
	private NfcAdapter           			mAdapter					= null;
	private IntentFilter[] 					intentFiltersArray 			= null;
	private String[][] 						techListsArray				= null;
	private HCECommThread					hceCommThread				= null;

	/**
	 * Times are in milliseconds: 30 s to wait for a tag, and 5 s before closing once a door or
	 * light command succeeds or no adapter is found.
	 */
	private int	 							maxWaitTime					= 30000;
	private int	 							delayCloseTime				= 5000;
	/**
	 * True means onNewIntent will forward the next TECH or TAG intent. It is cleared when one is
	 * forwarded, so further taps are dropped (not queued) until a result arrives.
	 */
	public boolean							dealNewIntentEnable			= false;
	private NFCCommunicationThread			nfcCommunicationThread		= null;

	private WebView                  		myWebView         			= null;
	private RelativeLayout                  webViewLayout				= null;
	
	/**
	 * Holds the "intentselect" launch extra, or null if it is absent. The comparison in onResume
	 * calls "hceselect".equals, so a null value needs no separate check.
	 */
	private String                          intentSelect        		= "";
	/**
	 * Built on first use and reused after that. onDestroy dismisses it only if it is showing.
	 */
	private CustomDialog 					dialogOpenNfcFunc			= null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_layout);
		phoneID = DeviceUUID.getUUID(this);
		Typeface myTypeface_Bold = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");
		Typeface myTypeface_Regular = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");

		tvTittle = (TextView)findViewById(R.id.nfc_tv_tittle);
		tvTime = (TextView)findViewById(R.id.nfc_tv_time);

		tvTittle.setTypeface(myTypeface_Bold);
		tvTime.setTypeface(myTypeface_Regular);

		webViewLayout = (RelativeLayout)findViewById(R.id.MyWebViewRelativeLayout);
        myWebView     = (WebView) findViewById(R.id.MyWebView);

		localImage();
		
		nfcButtonMore = (Button)findViewById(R.id.nfc_bt_more);
		nfcButtonBack = (Button)findViewById(R.id.nfc_bt_back);
		
		Button_Listener handler = new Button_Listener();

		nfcButtonMore.setOnClickListener(handler);
		nfcButtonBack.setOnClickListener(handler);

		// FLAG_ACTIVITY_SINGLE_TOP makes foreground dispatch deliver NFC intents to this running
		// instance through onNewIntent instead of starting a new copy of the activity.
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

		intentFiltersArray = new IntentFilter[] {ndef,tech,tag};
		// Entries in an inner tech array must all be present, so a TECH_DISCOVERED match needs a
		// tag that supports both IsoDep and NfcA.
		techListsArray = new String[][] {new String[] {IsoDep.class.getName(),NfcA.class.getName()}};

		// Returns null on a device without NFC. onResume handles that case by closing the screen
		// after delayCloseTime.
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		
		intentSelect = getIntent().getStringExtra("intentselect");	

		CreateMsgDealMechanism();

		startService(new Intent(this,NFCHostApduService.class));

		// The static running flags keep a recreated activity from starting a second copy of either
		// worker thread. A thread that is already running keeps the reference to the activity it
		// was given.
		if(!HCECommThread.bHCECommThreadRunning) {
			hceCommThread = new HCECommThread(this);
	        hceCommThread.start();
		}

		if(!NFCCommunicationThread.bNFCCommunicationThreadRunning) {
			nfcCommunicationThread = new NFCCommunicationThread(this);
			nfcCommunicationThread.start();
		}
		// Opens the gate so that the first tag tapped while on this screen is accepted. The branch
		// below closes it again when the launch intent is itself an NFC intent.
		dealNewIntentEnable = true;
		// started by an NFC intent: hand it to the communication thread right away
		if(NfcAdapter.ACTION_TECH_DISCOVERED.equals(getIntent().getAction()) 
			|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(getIntent().getAction())){
			dealNewIntentEnable = false;
			sendTechIntentMsgToCommunicationThread();
		}

	}

	/**
	 * Shows the animated asset image in the WebView. Wide viewport plus overview mode scale the
	 * image to fit the view, and the transparent background lets the layout show through. Any
	 * exception is only printed.
	 */
	private void localImage() {
		try {
				myWebView.loadUrl("file:///android_asset/nfcgif.gif");
				myWebView.getSettings().setUseWideViewPort(true);
				myWebView.getSettings().setLoadWithOverviewMode(true);
				myWebView.setBackgroundColor(Color.TRANSPARENT);
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The timer is cancelled first so that its onFinish cannot call finish on an activity that is
	 * already being destroyed. The WebView is then cleared, stopped, detached from its layout and
	 * destroyed before the reference is dropped.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
		nfcActivityState = 2;
		cancelCountDownInsTimer();

		myWebView.loadUrl("about:blank");
        myWebView.stopLoading();
		webViewLayout.removeView(myWebView);
        myWebView.removeAllViews();
        myWebView.destroy();
		myWebView = null;
	
		if(dialogOpenNfcFunc != null && dialogOpenNfcFunc.isShowing()) {
			dialogOpenNfcFunc.dismiss();
			dialogOpenNfcFunc = null;
		}
	}

	/**
	 * Opens the gate again so that a tag is accepted when the user comes back to this screen, and
	 * stops the protocol heartbeat timer while the screen is not visible.
	 */
	@Override
	protected void onStop() {

		super.onStop(); 
		dealNewIntentEnable = true;
		PrivateProtocolStack.cancelHeartBeatTimer();
	}

	@Override
	protected void onResume() {

		super.onResume();
		nfcActivityState = 0;
		if (mAdapter == null) {
			new PopUp().makeText(this, getString(R.string.noNFC)).setDuration(Toast.LENGTH_SHORT).show();
			startDelayCloseTimer();
	    } 
		else if (!mAdapter.isEnabled()) {
		 	if("hceselect".equals(intentSelect)) {
		 		startCountDownInsTimer(maxWaitTime);
		 		mAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
		 	}
		 	else {
			 	OpenEnableNFCDialog();
		 	}
	    } 
		else {
	 		startCountDownInsTimer(maxWaitTime);
			mAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
		nfcActivityState = 1;
		if (mAdapter != null) {
			mAdapter.disableForegroundDispatch(this);
		}
	}

	/**
	 * Loops on the calling thread until the communication thread reports that it is running, then
	 * forwards the intent that started this activity.
	 */
	private void sendTechIntentMsgToCommunicationThread() {    
		// wait until the communication thread is running
		while(!NFCCommunicationThread.bNFCCommunicationThreadRunning) {
		}
		sendNewTechIntentMsgToThread(this.getIntent());   
	}	

	/**
	 * Opens MoreListViewActivity with FLAG_ACTIVITY_NEW_TASK. This activity is not finished here.
	 */
	private void enterMoreListViewActivity() {
		Intent intent = new Intent();
		intent.setClass(NFCActivity.this, MoreListViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * The dialog is 90% of the display width: for example, 1080 px gives 972. It cannot be
	 * cancelled, so the user must choose. "Sure" opens the system NFC settings, and onResume then
	 * checks isEnabled again on return. "Cancel" closes this screen.
	 */
	private void OpenEnableNFCDialog() {
		if(dialogOpenNfcFunc != null) {
			dialogOpenNfcFunc.show();
		}
		else {
			dialogOpenNfcFunc = new CustomDialog.Builder(this)
	                  .setDialogWidth((int)(getWindowManager().getDefaultDisplay().getWidth()*0.9))
	                  .setCancelable(false)
	                  .setTitle(getString(R.string.NFCTitle))
	                  .setMessage(R.string.enableNFC)
	                  .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
	                      @Override
	                      public void onClick(DialogInterface dialog, int whichButton) {
	                          Intent NFCSettingsIntent = new Intent(Settings.ACTION_NFC_SETTINGS);
	                          NFCSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                          startActivity(NFCSettingsIntent);
	                          dialog.dismiss();        
	                      }
	                  }).setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
	                      @Override
	                      public void onClick(DialogInterface dialog, int which) {
	                          dialog.dismiss();
	                          finish();
	                      }
	                  }).create();
		}
	}
	
	/**
	 * Passes each listed result code, together with msg.arg1 as the success or failure code, to
	 * dealCommunicationResult. Any other what value is ignored.
	 */
	private void CreateMsgDealMechanism(){
		
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				switch(msg.what) {
					case MyMsg.MSG_ConnectFail :
						dealCommunicationResult(MyMsg.MSG_ConnectFail,msg.arg1);
						break;
					case MyMsg.MSG_CommunicationFail :
						dealCommunicationResult(MyMsg.MSG_CommunicationFail,msg.arg1);
						break;
					case MyMsg.MSG_TPMBusy :
						dealCommunicationResult(MyMsg.MSG_TPMBusy,msg.arg1);
						break;
					case MyMsg.MSG_RegisterNotYet :
						dealCommunicationResult(MyMsg.MSG_RegisterNotYet,msg.arg1);
						break;
					case MyMsg.MSG_UnLock :
						dealCommunicationResult(MyMsg.MSG_UnLock,msg.arg1);
						break;
					case MyMsg.MSG_EnterAdmin :
						dealCommunicationResult(MyMsg.MSG_EnterAdmin,msg.arg1);
						break;
					case MyMsg.MSG_EnterRegisterUserMode :
						dealCommunicationResult(MyMsg.MSG_EnterRegisterUserMode,msg.arg1);
						break;
					case MyMsg.MSG_EnterDeleteUserMode :
						dealCommunicationResult(MyMsg.MSG_EnterDeleteUserMode,msg.arg1);
						break;
					case MyMsg.MSG_EnterRegisterAdminMode :
						dealCommunicationResult(MyMsg.MSG_EnterRegisterAdminMode,msg.arg1);
						break;
					case MyMsg.MSG_EnterDeleteAdminMode :
						dealCommunicationResult(MyMsg.MSG_EnterDeleteAdminMode,msg.arg1);
						break;
					case MyMsg.MSG_PreEnterDeleteAllUserMode :
						dealCommunicationResult(MyMsg.MSG_PreEnterDeleteAllUserMode,msg.arg1);
						break;
					case MyMsg.MSG_EnterDeleteAllUserMode :
						dealCommunicationResult(MyMsg.MSG_EnterDeleteAllUserMode,msg.arg1);
						break;
					case MyMsg.MSG_DeleteAllUser :
						dealCommunicationResult(MyMsg.MSG_DeleteAllUser,msg.arg1);
						break;
					case MyMsg.MSG_DeleteOne :
						dealCommunicationResult(MyMsg.MSG_DeleteOne,msg.arg1);
						break;
					case MyMsg.MSG_Register :
						dealCommunicationResult(MyMsg.MSG_Register,msg.arg1);
						break;
					case MyMsg.MSG_RegisterAlready :
						dealCommunicationResult(MyMsg.MSG_RegisterAlready,msg.arg1);
						break;
					case MyMsg.MSG_NotAllowed:
						dealCommunicationResult(MyMsg.MSG_NotAllowed,msg.arg1);
						break;
					case MyMsg.MSG_Light :
						dealCommunicationResult(MyMsg.MSG_Light,msg.arg1);
						break;
					case MyMsg.MSG_UnSupportTag :
						dealCommunicationResult(MyMsg.MSG_UnSupportTag,msg.arg1);
						break;
					case MyMsg.MSG_DeleteOneHCE :
						dealCommunicationResult(MyMsg.MSG_DeleteOneHCE,msg.arg1);
						break;
					case MyMsg.MSG_RegisterHCE :
						dealCommunicationResult(MyMsg.MSG_RegisterHCE,msg.arg1);
						break;
					case MyMsg.MSG_Signal :
						dealCommunicationResult(MyMsg.MSG_Signal,msg.arg1);
						break;
					default :
					break;
				}
			}
		};
	}

	/**
	 * The field is set to null so that a later startCountDownInsTimer can create a new timer.
	 */
	private void cancelCountDownInsTimer() {
		
		if (countDownInsTimer != null) {
			countDownInsTimer.cancel();
			countDownInsTimer = null;
		}
	}
	
	/**
	 * For example, a 30 s countdown with 12 s left becomes a new 5 s countdown.
	 */
	private void resetCountDownInsTimer(int countDownTime) {
	    cancelCountDownInsTimer();
	    startCountDownInsTimer(countDownTime);
	}
	
	private void startCountDownInsTimer(int countDownTime) {
		
		if (countDownInsTimer == null) {
			countDownInsTimer = new CountDownInsTimer(countDownTime,1000);
			countDownInsTimer.start();
		}
	}
	
	/**
	 * Clears the gate before the short countdown. In the no-adapter path from onResume it stays
	 * cleared, so no tag is accepted during the 5 s before the screen closes. The unlock and light
	 * success branches set it back to true right after calling this method.
	 */
	private void startDelayCloseTimer() {
		
		dealNewIntentEnable = false;
		resetCountDownInsTimer(delayCloseTime);
	}

	/**
	 * Runs on the main thread through mHandler. Card protocol results are checked against
	 * PrivateProtocolStack.execFuncSuccess, and HCE results against HCECommThread.execFuncSuccess.
	 * Every listed case sets dealNewIntentEnable back to true. MSG_Signal falls to default, so it
	 * leaves the gate as it is. MSG_ConnectFail only reopens the gate and shows nothing.
	 */
	private void dealCommunicationResult(int commSatae,int arg1) {
		
		switch(commSatae) {
			case MyMsg.MSG_ConnectFail : // communication ended without connection
				dealNewIntentEnable = true;
				break;
			case MyMsg.MSG_CommunicationFail : // communication ended
				new PopUp().makeText(this, getString(R.string.communicationFail)).setDuration(Toast.LENGTH_SHORT).show();
				dealNewIntentEnable = true;
				break;
			case MyMsg.MSG_TPMBusy : // TPM busy
				new PopUp().makeText(this, getString(R.string.TPMBusy)).setDuration(Toast.LENGTH_SHORT).show();
				dealNewIntentEnable = true;
				break;
			case MyMsg.MSG_RegisterNotYet : // not registered yet
				new PopUp().makeText(this, getString(R.string.RegisterNotYet)).setDuration(Toast.LENGTH_SHORT).show();
				dealNewIntentEnable = true;
				break;
			case MyMsg.MSG_UnLock : // open door
				// On success the remaining wait is cut to delayCloseTime, so the screen closes
				// about 5 s after the door opens.
				if(arg1==PrivateProtocolStack.execFuncSuccess) {
					startDelayCloseTimer();
					new PopUp().makeText(this, getString(R.string.openDoorSuccess)).setDuration(Toast.LENGTH_SHORT).show();
					dealNewIntentEnable = true;
				}
				else {
					new PopUp().makeText(this, getString(R.string.openDoorFail)).setDuration(Toast.LENGTH_SHORT).show();
					dealNewIntentEnable = true;
				}
				break;
			case MyMsg.MSG_EnterAdmin : // enter admin
				if(arg1==PrivateProtocolStack.execFuncSuccess) {
					new PopUp().makeText(this, getString(R.string.EnterAdmin)).setDuration(Toast.LENGTH_SHORT).show();
				}
				else {
					new PopUp().makeText(this, getString(R.string.EnterAdminFail)).setDuration(Toast.LENGTH_SHORT).show();
				}
				dealNewIntentEnable = true;
			    break;
			case MyMsg.MSG_EnterRegisterUserMode : // enter register user mode
				if(arg1==PrivateProtocolStack.execFuncSuccess) {
					new PopUp().makeText(this, getString(R.string.EnterRegisterUserMode)).setDuration(Toast.LENGTH_SHORT).show();
				}
				else {
					new PopUp().makeText(this, getString(R.string.EnterRegisterUserModeFail)).setDuration(Toast.LENGTH_SHORT).show();
				}
				dealNewIntentEnable = true;
			    break;
			case MyMsg.MSG_EnterDeleteUserMode : // enter delete user mode
				if(arg1==PrivateProtocolStack.execFuncSuccess) {
					new PopUp().makeText(this, getString(R.string.EnterDeleteUserMode)).setDuration(Toast.LENGTH_SHORT).show();
				}
				else {
					new PopUp().makeText(this, getString(R.string.EnterDeleteUserModeFail)).setDuration(Toast.LENGTH_SHORT).show();
				}
				dealNewIntentEnable = true;
			    break;
			case MyMsg.MSG_EnterRegisterAdminMode : // enter register admin mode
				if(arg1==PrivateProtocolStack.execFuncSuccess) {
					new PopUp().makeText(this, getString(R.string.EnterRegisterAdminMode)).setDuration(Toast.LENGTH_SHORT).show();
				}
				else {
					new PopUp().makeText(this, getString(R.string.EnterRegisterAdminModeFail)).setDuration(Toast.LENGTH_SHORT).show();
				}
				dealNewIntentEnable = true;
			    break;
			case MyMsg.MSG_EnterDeleteAdminMode : // enter delete admin mode
				if(arg1==PrivateProtocolStack.execFuncSuccess) {
					new PopUp().makeText(this, getString(R.string.EnterDeleteAdminMode)).setDuration(Toast.LENGTH_SHORT).show();
				}
				else {
					new PopUp().makeText(this, getString(R.string.EnterDeleteAdminModeFail)).setDuration(Toast.LENGTH_SHORT).show();
				}
				dealNewIntentEnable = true;
			    break;
			case MyMsg.MSG_PreEnterDeleteAllUserMode : // pre-enter delete all user mode
				if(arg1==PrivateProtocolStack.execFuncSuccess) {
					new PopUp().makeText(this, getString(R.string.PreEnterDeleteAllUserMode)).setDuration(Toast.LENGTH_SHORT).show();
				}
				else {
					new PopUp().makeText(this, getString(R.string.PreEnterDeleteAllUserModeFail)).setDuration(Toast.LENGTH_SHORT).show();
				}
				dealNewIntentEnable = true;
			    break;
			case MyMsg.MSG_EnterDeleteAllUserMode : // enter delete all user mode
				if(arg1==PrivateProtocolStack.execFuncSuccess) {
					new PopUp().makeText(this, getString(R.string.EnterDeleteAllUserMode)).setDuration(Toast.LENGTH_SHORT).show();
				}
				else {
					new PopUp().makeText(this, getString(R.string.EnterDeleteAllUserModeFail)).setDuration(Toast.LENGTH_SHORT).show();
				}
				dealNewIntentEnable = true;
			    break;
			case MyMsg.MSG_DeleteAllUser : // delete all users
				if(arg1==PrivateProtocolStack.execFuncSuccess) {
					new PopUp().makeText(this, getString(R.string.DeleteAllUserSucess)).setDuration(Toast.LENGTH_SHORT).show();
				}
				else {
					new PopUp().makeText(this, getString(R.string.DeleteAllUserFail)).setDuration(Toast.LENGTH_SHORT).show();
				}
				dealNewIntentEnable = true;
			    break;
			case MyMsg.MSG_DeleteOne : // delete
				if(arg1==PrivateProtocolStack.execFuncSuccess) {
					// Deletes the local record for PrivateProtocolStack.strTPMID only when the
					// "getOSRandom" lookup finds one, so a missing record still reports success.
					DatabaseHelper db_delete = new DatabaseHelper(NFCActivity.this);
		            if(db_delete.operation("getOSRandom", PrivateProtocolStack.strTPMID)!=null){
		            	db_delete.operation("deleteOS", PrivateProtocolStack.strTPMID);				
		            }
		            new PopUp().makeText(this, getString(R.string.DeleteSuccess)).setDuration(Toast.LENGTH_SHORT).show();
				}
				else {
					new PopUp().makeText(this, getString(R.string.DeleteFail)).setDuration(Toast.LENGTH_SHORT).show();
				}
				dealNewIntentEnable = true;
			    break;
			case MyMsg.MSG_Register : // register
				if(arg1==PrivateProtocolStack.execFuncSuccess) {
					// Stores the ciphertext of PrivateProtocolStack.key returned by MyMath, not
					// the key itself. The record is updated if a lookup finds one and added
					// otherwise, which keeps one record per strTPMID.
					MyMath myMath = new MyMath();
					DatabaseHelper db = new DatabaseHelper(NFCActivity.this);
		            if(db.operation("getOSRandom", PrivateProtocolStack.strTPMID)!=null){
		            	db.operation("updateOSPWD", myMath.getCommunicationKeyCipherText(PrivateProtocolStack.key), PrivateProtocolStack.strTPMID);
		            }
		            else {
		            	db.operation("addOS", myMath.getCommunicationKeyCipherText(PrivateProtocolStack.key), PrivateProtocolStack.strTPMID);						
		            }
		            new PopUp().makeText(this, getString(R.string.registerSuccess)).setDuration(Toast.LENGTH_SHORT).show();
				}
				else {
					new PopUp().makeText(this, getString(R.string.registerFail)).setDuration(Toast.LENGTH_SHORT).show();
				}
				dealNewIntentEnable = true;
			    break;
			case MyMsg.MSG_RegisterAlready : // already registered
				new PopUp().makeText(this, getString(R.string.registerAlready)).setDuration(Toast.LENGTH_SHORT).show();
				dealNewIntentEnable = true;
			    break;
			case MyMsg.MSG_NotAllowed : // not allowed
				new PopUp().makeText(this, getString(R.string.NotAllowed)).setDuration(Toast.LENGTH_SHORT).show();
				dealNewIntentEnable = true;
			    break;
			case MyMsg.MSG_Light : // open light
				if(arg1==PrivateProtocolStack.execFuncSuccess) {
					// As with unlock, a successful light command shortens the countdown to 5 s.
					startDelayCloseTimer();
					new PopUp().makeText(this, getString(R.string.openLightSuccess)).setDuration(Toast.LENGTH_SHORT).show();
				}
				else {
					new PopUp().makeText(this, getString(R.string.openLightFail)).setDuration(Toast.LENGTH_SHORT).show();
				}
				dealNewIntentEnable = true;
				break;
			case MyMsg.MSG_UnSupportTag : // unsupported tag
				new PopUp().makeText(this, getString(R.string.UnSupportTag)).setDuration(Toast.LENGTH_SHORT).show();
				dealNewIntentEnable = true;
			    break;
			// HCE results only show a pop-up; unlike the card delete and register cases, the
			// database is not changed.
			case MyMsg.MSG_DeleteOneHCE : // HCE delete
				if(arg1==HCECommThread.execFuncSuccess) {
					new PopUp().makeText(this, getString(R.string.DeleteSuccess)).setDuration(Toast.LENGTH_SHORT).show();
				}
				else {
					new PopUp().makeText(this, getString(R.string.DeleteFail)).setDuration(Toast.LENGTH_SHORT).show();
				}
				dealNewIntentEnable = true;
			    break;
			case MyMsg.MSG_RegisterHCE : // HCE register
				if(arg1==HCECommThread.execFuncSuccess) {
					new PopUp().makeText(this, getString(R.string.registerSuccess)).setDuration(Toast.LENGTH_SHORT).show();
				}
				else {
					new PopUp().makeText(this, getString(R.string.registerFail)).setDuration(Toast.LENGTH_SHORT).show();
				}
				dealNewIntentEnable = true;
			    break;
			default:
			break;
		}
	}

	/**
	 * Only TECH and TAG actions are forwarded. An NDEF_DISCOVERED intent matched by the filter
	 * array passes through without action. Intents that arrive while the gate is closed are
	 * discarded.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		if(dealNewIntentEnable) {
			if(NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) 
			|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())){
				dealNewIntentEnable = false;
				sendNewTechIntentMsgToThread(intent);
			}
		}

	}

	/**
	 * Stops the heartbeat before a new exchange starts. The intent is stored in the static field
	 * before the message is sent, so the intent is already in place when the message arrives. If
	 * sHandler is null, nothing is sent.
	 */
	private void sendNewTechIntentMsgToThread(Intent intent) {

		PrivateProtocolStack.cancelHeartBeatTimer();
		NFCTechIntent = intent;
		Message msg			= new Message();
		msg.what			= MyMsg.MSG_NEWTechIntent;
		
		if (NFCCommunicationThread.sHandler != null) {
			NFCCommunicationThread.sHandler.sendMessage(msg);
		}
	}

	/**
	 * Reader mode calls this on a worker thread, not the main thread. It does not check
	 * dealNewIntentEnable, so every discovered tag is forwarded.
	 */
	@Override
	public void onTagDiscovered(Tag discoveredTag) {
		tag = discoveredTag;
		Message msg			= new Message();
		msg.what			= MyMsg.Msg_NewTag;
		NFCCommunicationThread.sHandler.sendMessage(msg);
		System.out.println("new Tag");
	}

	/**
	 * "Back" closes the screen. "More" opens the list screen and cancels the countdown, so the
	 * timer cannot finish this activity while the user is on the other screen.
	 */
	private class Button_Listener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {				
				case R.id.nfc_bt_back: {
					finish();
					break;
				}
				case R.id.nfc_bt_more :{
					enterMoreListViewActivity();
					cancelCountDownInsTimer();
					break;
				}
				default:
					break;
			}
		}
	}

	private class CountDownInsTimer extends CountDownTimer {

		/**
		 * The first text shows the full length in seconds: 30000 ms gives "30s!".
		 */
		public CountDownInsTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			/** 顯示 距離取消指示... */
			tvTime.setText(getString(R.string.closer_to_NFC_instructions) + " " + (millisInFuture / 1000) + "s!");
		}

		/**
		 * Both the 30 s tag wait and the 5 s close delay end here.
		 */
		@Override
		public void onFinish() {
			/** 執行到底 就結束*/
			finish();
		}

		/**
		 * Adding 1000 before the division rounds up. For example, 29 990 ms left shows 30 and 990
		 * ms left shows 1, so the display counts down from the full length to 1 and never shows 0.
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			tvTime.setText(getString(R.string.closer_to_NFC_instructions) + " " + ((millisUntilFinished + 1000) / 1000) + "s!");
		}
	}
}
