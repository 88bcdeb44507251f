/*
 * Shows the app's version screen: onCreate applies three Roboto typefaces from assets to the
 * labels and the update button, then fills the version label from the package manager's
 * versionName. One inner click listener serves both buttons: back finishes the activity, and
 * check-update shows a short PopUp. The lifecycle callbacks write the activity's state into a
 * static field that other screens read: EntryActivity reopens this screen when the value is 1, and
 * MoreListViewActivity resets it to 2 on resume.
 */
package com.zenrevo.allegro3_nfcdooropener;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrevo.allegro3_nfcdooropener.customcontroller.PopUp;

public class AboutVersionActivity extends Activity 
{
	private Button aboutButtonBack = null;
	private Button buttonCheckUpdates = null;	
	private PackageInfo info = null;
	private TextView tvTittle = null;
	private TextView tvVersionIns = null;
	private TextView tvVersion = null;
	private TextView tvCopyRight = null;
	/**
	 * Static so EntryActivity and MoreListViewActivity can read and reset it without an instance.
	 * It starts at 2, so the screen counts as closed until onResume runs.
	 */
	static int AboutVersionActivityState = 2;//0 OnResume 1 OnPause 2 OnDestory
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.about_version_layout);
	    
	    Typeface myTypeface_Bold =Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");//Bold	   
	    Typeface myTypeface_Regular=Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");//Regular
	    Typeface myTypeface_Italic=Typeface.createFromAsset(getAssets(), "Roboto-Italic.ttf");//Italic
	    
	    aboutButtonBack = (Button)findViewById(R.id.about_bt_back);
	    buttonCheckUpdates = (Button)findViewById(R.id.bt_checkUpdate);
	    Button_Listener handler = new Button_Listener(); 
		aboutButtonBack.setOnClickListener(handler);
		buttonCheckUpdates.setOnClickListener(handler);
		
	    tvTittle = (TextView)findViewById(R.id.about_tv_title);
	    tvVersionIns = (TextView)findViewById(R.id.tv_versionIns);
	    tvVersion = (TextView)findViewById(R.id.tv_version);
	    tvCopyRight = (TextView)findViewById(R.id.tv_copyRight);
	    tvTittle.setTypeface(myTypeface_Bold);
	    tvVersionIns.setTypeface(myTypeface_Regular);
	    tvVersion.setTypeface(myTypeface_Italic);
	    tvCopyRight.setTypeface(myTypeface_Regular);
	    buttonCheckUpdates.setTypeface(myTypeface_Regular);
	    
	    try 
	    {
			// Flags 0 asks only for the basic package info of this app's own package.
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} 
	    catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	    		
	    // versionName is the version string declared in the app manifest.
	    tvVersion.setText(info.versionName);
	}
	
	/**
	 * A single listener instance is shared by both buttons and tells them apart by view id.
	 */
	private class Button_Listener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
			case R.id.about_bt_back:
				finish();
				break;
			case R.id.bt_checkUpdate:
				
				// No version lookup happens here; the message comes straight from the
				// newestVersion string resource.
				new PopUp().makeText(AboutVersionActivity.this, 
						getString(R.string.newestVersion))
						.setDuration(Toast.LENGTH_SHORT)
						.show();
			default:
				break;
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Value 2 is what EntryActivity.enterSettingActivity treats as not worth reopening.
		AboutVersionActivityState = 2;
	}
	
	@Override
	protected void onPause()
	{	
		super.onPause();
		// Value 1 marks the screen as left but alive, so EntryActivity.enterSettingActivity sends
		// the user back here.
		AboutVersionActivityState = 1;
	}
	
	@Override
	protected void onResume()
	{	
	    super.onResume();
	    AboutVersionActivityState = 0;
	}
}
