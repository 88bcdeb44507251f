/*
 * Gate screen in front of the NFC screen. onCreate prepares NFC foreground-dispatch filters, then
 * reads the static state fields of other activities. If the more list or the NFC screen is
 * resumed, it just finishes; if one is paused, it reopens that screen and finishes. Otherwise it
 * shows the password form, either directly or after a logo timer that runs the same
 * processOnCreate setup. processOnCreate and loginProcess read and write the stored password,
 * attempt count and first-failure time through DatabaseHelper to enforce five attempts with a
 * three-minute lockout. Foreground dispatch is enabled in onResume and disabled in onPause, and
 * the two must stay paired.
 */
package com.zenrevo.allegro3_nfcdooropener;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.zenrevo.allegro3_nfcdooropener.customcontroller.CustomDialog;
import com.zenrevo.allegro3_nfcdooropener.customcontroller.PopUp;
import com.zenrevo.allegro3_nfcdooropener.db.DatabaseHelper;
import com.zenrevo.allegro3_nfcdooropener.debug.debug;
import com.zenrevo.allegro3_nfcdooropener.math.MyMath;
import com.zenrevo.allegro3_nfcdooropener.phoneinfo.SystemTime;

public class EntryActivity extends Activity implements View.OnClickListener 
{
	private TextView tvTittle = null;
	private Button buttonLogin = null;
	private Button buttonBack = null;
	private Button buttonRestore= null;
	private EditText etPasswd = null;
    private DatabaseHelper db = null;
    /**
     * Reset to true on every onCreate. Only processOnCreate sets it to false, when the stored
     * password equals the no-password value.
     */
    public static boolean hasPasswd = true;
    private NfcAdapter mAdapter = null;
    private PendingIntent pendingIntent = null;
	private IntentFilter [] intentFiltersArray = null;
	private String [][] techListsArray = null;
	/**
	 * Remaining login attempts, where 5 is the full allowance. processOnCreate loads it from the
	 * database and loginProcess counts it down and writes it back.
	 */
	private int maxInputCount = 0;
	private String firstInputErrorTime = null;
	private DelayCloseTimer delayCloseTimer = null;
	private DelayLogoTimer delayLogoTimer = null;
	/**
	 * Milliseconds the logo stays up before DelayLogoTimer runs processOnCreate.
	 */
	private int delayLogoTime = 800;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		hasPasswd = true;
				
		// Targets this same activity with SINGLE_TOP, so a tag found while it is on top goes to
		// this instance instead of stacking a new one.
		pendingIntent = PendingIntent.getActivity(this, 0, 
		        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		intentFiltersArray = new IntentFilter[] {ndef, tech, tag,};
			
		// Limits TECH_DISCOVERED matches to tags that support IsoDep.
		techListsArray = new String[][] {new String[] {IsoDep.class.getName()}};
	    
	    // Null on devices without NFC, which is why onResume and onPause check it before use.
	    mAdapter = NfcAdapter.getDefaultAdapter(this);
	    

		// KITKAT and later use NFCActivity, older versions use NFCActivityLow, and each keeps its
		// own state field. State 0 means that screen is already in front, so this gate closes at
		// once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	    {
	    	if(MoreListViewActivity.moreListViewActivityState == 0 || NFCActivity.nfcActivityState == 0)
		    {
		    	finish();
		    	
		    	return;
		    }
	    }
	    else
	    {
	    	if(MoreListViewActivity.moreListViewActivityState == 0 || NFCActivityLow.nfcActivityState == 0)
		    {
		    	finish();
		    	
		    	return;
		    }
	    }
		    	    
	    // State 1 (paused, not destroyed) reopens the screen the user left, without asking for the
	    // password again.
	    if(MoreListViewActivity.moreListViewActivityState == 1)
	    {
		    enterSettingActivity();
	    	
	    	finish();
	    }
	    else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && NFCActivity.nfcActivityState == 1)
	    {
	    	enterNFCActivity(getIntent());
	    	
	    	finish();
	    }
	    else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && NFCActivityLow.nfcActivityState == 1)
	    {
	    	enterNFCActivity(getIntent());
	    	
	    	finish();
	    }
	    else
	    {
			// debug.Logo picks the flow. When false, the form is built now. When true, the logo
			// shows first and processOnCreate runs from DelayLogoTimer.onFinish.
			if(!debug.Logo)
			{
				setContentView(R.layout.entry_layout);
				
				processOnCreate();
			}
			
			if(debug.Logo)
			{  	   
	           setContentView(R.layout.logo_layout);
	           
	           startLogoTimer();
			}  	
	    }
	}
	
	private void processOnCreate() 
	{
	    db = new DatabaseHelper(this);
	    
	    MyMath myMath = new MyMath();
	    
    	// A null stored password finishes without showing the form.
    	if(db.operation("getEntryPwd") == null )
    	{
	    	finish();
	    	
	    	hasPasswd = true;
    	}
	    else if((maxInputCount = Integer.parseInt(db.getCountStr())) > 5)
    	{
    		finish();
    	}
    	else if(myMath.isValidatePassword(db, db.noPasswdCleanStr, db.operation("getEntryPwd")))
    	{
    		enterNFCActivity(getIntent());
	    	
	    	finish();
	    	
	    	hasPasswd = false;
    	}
    	else
        {
    		tvTittle = (TextView)findViewById(R.id.entry_tv_tittle);
		    buttonLogin = (Button)findViewById(R.id.enrty_bt_login);
		    buttonBack = (Button)findViewById(R.id.entry_bt_back);
		    buttonRestore = (Button)findViewById(R.id.enrty_bt_restore);
		    etPasswd = (EditText)findViewById(R.id.enrty_et_pw);
		    
		    Typeface myTypeface_Bold =Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");// Bold	   
		    Typeface myTypeface_Regular=Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");//Regular
		    Typeface myTypeface_Italic=Typeface.createFromAsset(getAssets(), "Roboto-Italic.ttf");//Italic
	
		    tvTittle.setTypeface(myTypeface_Bold);
		    etPasswd.setTypeface(myTypeface_Regular);
		    buttonLogin.setTypeface(myTypeface_Regular);
		    buttonRestore.setTypeface(myTypeface_Italic);
		    
		    if(debug.Logo)
			{  	   
		       	// In logo mode the ViewSwitcher holds the logo image at index 0. showNext reveals
		       	// the form, and then the image is cleared and removed so it is not kept in memory.
		       	ViewSwitcher container = (ViewSwitcher) findViewById(R.id.view_container); 
		       	container.showNext();
		       	ImageView view = (ImageView) container.getChildAt(0);
		       	view.setImageResource(0);
		       	container.removeViewAt(0);
			}  	  
		    
	    	buttonLogin.setOnClickListener(this);
	    	buttonBack.setOnClickListener(this);
	    	buttonRestore.setOnClickListener(this);
	    	
	    	if(debug.Logo)
			{  	   
				// In logo mode the form appears late, so focus and the keyboard are requested
				// here. In the other mode the focus listener below forces the keyboard visible
				// instead.
				etPasswd.requestFocus();
		       	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    	imm.showSoftInput(etPasswd, InputMethodManager.SHOW_IMPLICIT);
			}    	  		       	  		       
	    	
	    	if(!debug.Logo)
			{  	  
		    	etPasswd.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		    	{  
		    		public void onFocusChange(View v, boolean hasFocus) 
		            { 
		                if (hasFocus) 
		                {  
		                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);  
		                }  
		            }  
		    	});
			}
        }
	}

	protected void onResume()
	{
	    super.onResume();
	    
	    processOnResume();
	}
	
	private void processOnResume() 
	{
		if(mAdapter != null)
		{
		    // A tag scanned while this screen is in front is delivered to pendingIntent instead of
		    // the system chooser.
		    mAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
		}
	}

	protected void onPause()
	{
	    super.onPause();
	    
	    if(mAdapter != null)
	    {
	    	// Dispatch must be turned off before the activity leaves the foreground.
	    	mAdapter.disableForegroundDispatch(this);
	    }
	}
	
	protected void onRestart() 
	{
		super.onRestart();
		
	}
    
	public void onClick(View v) 
	{
		if(v == buttonLogin)
		{
			loginProcess();
		}
		else if(v == buttonBack)
		{
			finish();
		}	
		else if(v == buttonRestore)
		{
			OpenRestoreDialog();
		}
	}
	
	protected void onStop() 
	{
		super.onStop();
		
	}
	
	protected void onDestroy() 
	{
		super.onDestroy();
		
	}

	/**
	 * Reuses the incoming intent when it is a TECH or TAG discovery, or when it carries an
	 * "intentselect" extra, so that data reaches the NFC screen; otherwise it starts from an empty
	 * intent. A paused target (state 1) is brought back through the application context, which
	 * needs NEW_TASK because it is not an activity; SINGLE_TOP keeps an existing instance on top.
	 */
	public  void enterNFCActivity(Intent startIntent)
    {   	
		Intent intent = startIntent;

    	if(!NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))
    	{
    		String cardSelectInfo = startIntent.getStringExtra("intentselect");

    		if(cardSelectInfo == null)
        	{
    			intent = new Intent();
        	}
    	}
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	    {
    		intent.setClass(this, NFCActivity.class);
    		
    		if(NFCActivity.nfcActivityState == 1)
    		{
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            			| Intent.FLAG_ACTIVITY_SINGLE_TOP);

            	getApplicationContext().startActivity(intent);
            	
    		}
    		else
    		{
    			startActivity(intent);
    		}
	    }
    	else
    	{
    		intent.setClass(this, NFCActivityLow.class);
    		
    		if(NFCActivityLow.nfcActivityState == 1)
    		{
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            			| Intent.FLAG_ACTIVITY_SINGLE_TOP);

            	getApplicationContext().startActivity(intent);
            	
    		}
    		else
    		{
    			startActivity(intent);
    		}
    	}
        
    }
	
	/**
	 * Reopens the first paused screen among About, OS list and Settings, or else the more list.
	 * MoreListViewActivity.onResume resets those three states to 2.
	 */
	public  void enterSettingActivity()
	{
		Intent intent = new Intent();
				
		if(AboutVersionActivity.AboutVersionActivityState == 1)
		{
			intent.setClass(this, AboutVersionActivity.class);
		}
		else if(OSListActivity.OSListActivityState == 1)
		{
			intent.setClass(this, OSListActivity.class);
		}
		else if(SetActivity.SetActivityState == 1)
		{
			intent.setClass(this, SetActivity.class);
		}
		else
		{
			intent.setClass(this, MoreListViewActivity.class);
		}
			
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
    			| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		getApplicationContext().startActivity(intent);
		
	}
	
	public void OpenRestoreDialog()
    {
    	new CustomDialog.Builder(this)
    	.setDialogWidth((int) (getWindowManager().getDefaultDisplay().getWidth() * 0.9d))
		.setCancelable(false)
		.setTitle(getString(R.string.warnning))
		.setMessage(R.string.cleanPasswdWarning)
		.setPositiveButton(getString(R.string.forward), new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int whichButton) 
		    {
		    	DatabaseHelper db = new DatabaseHelper(EntryActivity.this);
		    	// Wipes the stored data. The NFC screen is then opened with an empty intent and
		    	// this gate closes.
		    	db.clear();
		    	
		    	dialog.dismiss();
		    	
		    	new PopUp().makeText(EntryActivity.this, 
						getString(R.string.registerInfo))
						.setDuration(Toast.LENGTH_LONG)
						.show();
				
		    	enterNFCActivity(new Intent());
		    	finish();
		    }
		})
		.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int which) 
		    {
		    	dialog.dismiss();
		    }
		})
		.create();
    }
	
	/**
	 * Each first mistake of a round stores the time, and each mistake decrements the count.
	 * Example: three wrong entries turn 5 into 2. If the next try comes more than three minutes
	 * after the first mistake, the count resets to 5 before the password is checked. After five
	 * wrong entries the count is 0, and tries within three minutes only show maxInputTime.
	 */
	private void loginProcess()
	{
		firstInputErrorTime = db.getTimeStr();
    	// Any partly used allowance expires three minutes after its first failure.
    	if((maxInputCount < 5) && SystemTime.isAbove3min(firstInputErrorTime))
    	{
	    	maxInputCount = 5;
    	}
    	
    	// All attempts are used, so login is refused until three minutes have passed since the
    	// first failure.
    	if(maxInputCount == 0)
    	{
	    	firstInputErrorTime = db.getTimeStr();
	    	if(!SystemTime.isAbove3min(firstInputErrorTime))
	    	{
		    	new PopUp().makeText(EntryActivity.this, 
		  			getString(R.string.maxInputTime))
		  			.setDuration(Toast.LENGTH_SHORT)
		  			.show();
		  	  
		  	  	return;
	    	}
	    	else
	    	{
	    		maxInputCount = 5;
	    	}
    	}
    	
    	if(maxInputCount > 0)
    	{
    		MyMath myMath = new MyMath();
        	String password = etPasswd.getText().toString();

	    	if (myMath.isValidatePassword(db, password, db.operation("getEntryPwd")))
	    	{
	    		enterNFCActivity(new Intent());
	        	
	        	etPasswd.setText("");
	        	
		    	// A successful login restores the full allowance in storage.
		    	db.setCountStr("5");
		    	
	    		finish();
	    	}
	    	else
	    	{
	    		new PopUp().makeText(EntryActivity.this, 
	      			getString(R.string.wrongPasswd))
	      			.setDuration(Toast.LENGTH_SHORT)
	      			.show();
	      	
	    		etPasswd.setText("");
	    		
	    		// The time is stored only when the count is still 5, so the lockout is measured
	    		// from the first mistake of a round.
	    		if(maxInputCount == 5)
		    	{
	    			db.setTimeStr(SystemTime.getSystemCurrentTime());
	    		}    		
	    		
	    		// Pre-decrement writes the new value, so 5 is stored as "4".
	    		db.setCountStr(String.valueOf(--maxInputCount));
	    	}
    	}
	}
	
	private void startLogoTimer()
	{
		// The null guard stops a second logo timer from starting.
		if(delayLogoTimer == null)
		{
			delayLogoTimer = new DelayLogoTimer(delayLogoTime, 1000);
			delayLogoTimer.start();
		}
	}
	
	private void cancelDelayCloseTimer()
	{
		if(delayCloseTimer != null)
		{
			delayCloseTimer.cancel();
			delayCloseTimer = null;
		}
	}
	
	private void cancelLogoTimer()
	{
		if(delayLogoTimer != null)
		{
			delayLogoTimer.cancel();
			delayLogoTimer = null;
		}
	}
	
	public void finish() 
	{
		super.finish();
			
		// Cancelling the timers keeps DelayLogoTimer.onFinish from running processOnCreate after
		// the activity has finished.
		cancelDelayCloseTimer();
		cancelLogoTimer();
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// etPasswd is null when the form was never built, such as on the early-finish paths in
		// onCreate.
		if(imm != null && etPasswd != null)
		{
			imm.hideSoftInputFromWindow(etPasswd.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private class DelayCloseTimer extends CountDownTimer
	{
		public DelayCloseTimer(long millisInFuture, long countDownInterval) 
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() 
		{
			finish();
		}

		@Override
		public void onTick(long arg0) 
		{
			
		}	
	}
	
	private class DelayLogoTimer extends CountDownTimer
	{
		/**
		 * Created with an 800 ms total and a 1000 ms interval, so onTick does no work and only
		 * onFinish matters.
		 */
		public DelayLogoTimer(long millisInFuture, long countDownInterval) 
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() 
		{
			processOnCreate();
		}

		@Override
		public void onTick(long arg0) 
		{
			
		}	
	}
}
