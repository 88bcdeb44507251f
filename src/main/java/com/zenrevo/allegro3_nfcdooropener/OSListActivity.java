/*
 * Lists the stored devices read through DatabaseHelper and shows them in a ListView through
 * OSListAdapter, which also gets the display and the list view. Each row's title is the device's
 * remark, or a default label with its number if the remark is empty.
 */
package com.zenrevo.allegro3_nfcdooropener;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrevo.allegro3_nfcdooropener.customcontroller.OSListAdapter;
import com.zenrevo.allegro3_nfcdooropener.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OSListActivity extends Activity 
{
	private Button osListButtonBack = null;
	/**
	 * Static, so it holds the display of the most recently created instance.
	 */
	private static Display screenDisplay = null;
	private ListView listView = null;
	private TextView tvTittle=null;
	private List<Map<String, Object>> listItems;
	private OSListAdapter osListAdapter = null;
	
	// 0 = resumed, 1 = paused, 2 = destroyed
	static int OSListActivityState = 2;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oslist_layout);
		
		screenDisplay = getWindowManager().getDefaultDisplay();		
		
		osListButtonBack = (Button)findViewById(R.id.oslist_bt_back);
		Button_Listener handler = new Button_Listener();
		osListButtonBack.setOnClickListener(handler);
		
		//font
		tvTittle=(TextView)findViewById(R.id.oslist_tv_tittle);
		Typeface myTypeface_Bold = Typeface.createFromAsset(getAssets(),"Roboto-Bold.ttf");
		tvTittle.setTypeface(myTypeface_Bold);
		listView = (ListView)findViewById(R.id.oslist);
		listItems = getListItems();
		osListAdapter = new OSListAdapter(this,screenDisplay,listItems);
		osListAdapter.setListView(listView);
		listView.setAdapter(osListAdapter);
	}
	
	/**
	 * Walks device indices from 1 upward while a record exists for the key built from OS_TYPE and
	 * the index, so it stops at the first gap: with records 1, 2 and 4, only 1 and 2 are listed.
	 * An empty remark for device 2 gives the title "<os label> 2". Each row map holds the keys
	 * image, title and edit.
	 */
	private List<Map<String, Object>> getListItems()
	{
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		DatabaseHelper db = new DatabaseHelper(this);
		String titlePre = getString(R.string.os);
		for(int devicecount=1;db.hasItemByType(DatabaseHelper.OS_TYPE+devicecount);devicecount++)
		{
			String title = "";
			if(db.operation("getOSRemark", devicecount).isEmpty())
				title = titlePre+" "+devicecount;
			else
				title = db.operation("getOSRemark", devicecount);
			
			Map<String, Object> map = new HashMap<String, Object>();
			
			map.put("image", R.drawable.os_list_icon);
			map.put("title",title);
			map.put("edit", getString(R.string.edit));
			listItems.add(map);
		}
		
		return listItems;
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		
		OSListActivityState = 2;
	}
	
	protected void onPause()
	{
		super.onPause();
		
		OSListActivityState = 1;
	}
	
	protected void onResume()
	{
		super.onResume();
		
		OSListActivityState = 0;
	}
	
	private class Button_Listener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
			case R.id.oslist_bt_back:
				finish();
				break;
			}
		}
	}
}
