/*
 * Settings menu shown as a four-row list. getData builds the rows, and onListItemClick maps row
 * positions to actions: OS list, settings, restore dialog and about. A static field records this
 * screen's lifecycle for EntryActivity. onResume also resets the three child screens' states to 2,
 * so EntryActivity will not reopen a child the user already left. Restoring clears the
 * DatabaseHelper storage after a confirmation dialog and stays on this list.
 */
package com.zenrevo.allegro3_nfcdooropener;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrevo.allegro3_nfcdooropener.customcontroller.CustomDialog;
import com.zenrevo.allegro3_nfcdooropener.customcontroller.PopUp;
import com.zenrevo.allegro3_nfcdooropener.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreListViewActivity extends ListActivity 
{
	private Button moreButtonBack = null;
	private TextView tvTittle = null;
	/**
	 * Same encoding as the other screens. EntryActivity closes itself on 0 and reopens the
	 * settings flow on 1.
	 */
	public static int moreListViewActivityState = 2;//0 OnResume 1 OnPause 2 OnDestory
	
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity_layout);

        Typeface myTypeface_Regular=Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");//Regular
        
        // The key and id arrays pair by index, so "image_left" binds to R.id.image_left, and so
        // on. The drawable ids stored as Integer values are set as image resources.
        setListAdapter(new SimpleAdapter(this, getData(),
                R.layout.more_listview_item_layout,
                new String[] { "image_left", "item_text", "image_right" },
                new int[] { R.id.image_left, R.id.item_text, R.id.image_right }){
        	@Override
    	    public View getView(int position, View convertView, ViewGroup parent){
    		  // Inflates a fresh row on every call instead of reusing convertView, sets the
    		  // typeface, and passes the row to super, which binds the map data into it.
    		  LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		             
    		  View view = inflater.inflate(R.layout.more_listview_item_layout, null);
    		  
    		  TextView t = (TextView)view.findViewById(R.id.item_text);
    		  t.setTypeface(myTypeface_Regular);
    		  return super.getView(position, view, parent);
    	    }
        	});
        
        moreButtonBack = (Button) findViewById(R.id.more_bt_back);
        tvTittle = (TextView) findViewById(R.id.more_tv_tittle);
        
    	Typeface myTypeface_Bold =Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");//Bold

        tvTittle.setTypeface(myTypeface_Bold);

	    Button_Listener handler = new Button_Listener(); 
		moreButtonBack.setOnClickListener(handler);
	}
 
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
        super.onListItemClick(l, v, position, id);
        
        // Positions must follow the order in which getData adds the maps.
        switch(position)
        {
        case 0:
        	enterOSListActivity();
        	break;
        case 1:
        	enterSetActivity();
        	break;
        case 2:
        	OpenRestoreDialog();
        	break;
        case 3:
        	enterAboutActivity();
        	break;
        default:
        	break;
        }
    }
 
    
    /**
     * The order of the list.add calls below fixes each row's position and so the action it
     * triggers.
     */
    private List<Map<String, Object>> getData() 
    {
       List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
       
       Map<String, Object> map0 = new HashMap<String, Object>();
       Map<String, Object> map1 = new HashMap<String, Object>();
       Map<String, Object> map2 = new HashMap<String, Object>();
       Map<String, Object> map3 = new HashMap<String, Object>();
       
       map0.put("item_text", getString(R.string.aboutOsList));
       map0.put("image_left", R.drawable.os_list_icon);
       map0.put("image_right", R.drawable.next_pressed);
       
       map1.put("item_text", getString(R.string.setting));
       map1.put("image_left", R.drawable.set_icon);
       map1.put("image_right", R.drawable.next_pressed);

       map2.put("item_text", getString(R.string.restore));
       map2.put("image_left", R.drawable.restore_icon);
       map2.put("image_right", R.drawable.next_pressed);

       map3.put("item_text", getString(R.string.aboutVersion));
       map3.put("image_left", R.drawable.info_icon);
       map3.put("image_right", R.drawable.next_pressed);
       
       list.add(map0);
       list.add(map1);
       list.add(map2);
       list.add(map3);
       
       return list;
    }
    
    public void enterAboutActivity()
  	{
  		Intent intent = new Intent();
  		
  		intent.setClass(this, AboutVersionActivity.class);
  		
  		// Each of the three launch helpers adds NEW_TASK in the same way.
  		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      	
  		startActivity(intent);
  	}
    
    public void enterSetActivity()
   	{
   		Intent intent = new Intent();
   		
   		intent.setClass(this, SetActivity.class);
   		
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	
   		startActivity(intent);
   	}
    
    public void enterOSListActivity()
    {
    	Intent intent = new Intent();
 		
    	intent.setClass(this, OSListActivity.class);
    	
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	
    	startActivity(intent);
    }
    
    public void OpenRestoreDialog()
    {
    	// Confirming clears DatabaseHelper storage and shows registerInfo. Unlike EntryActivity's
    	// restore, it stays on this list.
    	new CustomDialog.Builder(this)
    	.setDialogWidth((int) (getWindowManager().getDefaultDisplay().getWidth() * 0.9d))
		.setCancelable(false)
		.setTitle(getString(R.string.warnning))
		.setMessage(R.string.restoreClean)
		.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int whichButton) 
		    {
		    	DatabaseHelper db = new DatabaseHelper(MoreListViewActivity.this);
		    	db.clear();
		    	
		    	new PopUp().makeText(MoreListViewActivity.this, 
						getString(R.string.registerInfo))
						.setDuration(Toast.LENGTH_LONG)
						.show();
				
		        dialog.dismiss();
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
    
    private class Button_Listener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
			case R.id.more_bt_back:
			    finish();
				break;
			default:
				break;
			}
		}
	}
    
    @Override
	protected void onDestroy()
	{
		super.onDestroy();
		moreListViewActivityState = 2;
	}
	
	@Override
	protected void onPause()
	{	
		super.onPause();
		// The paused state lets EntryActivity.enterSettingActivity bring this list back when no
		// child screen is paused.
		moreListViewActivityState = 1;
	}
	
	@Override
	protected void onResume()
	{	
	    super.onResume();
	    moreListViewActivityState = 0;
	    // Returning to the list marks all child screens closed, so EntryActivity's reopen logic
	    // falls back to this list instead of a child left earlier.
	    OSListActivity.OSListActivityState = 2;
	    SetActivity.SetActivityState = 2;
	    AboutVersionActivity.AboutVersionActivityState = 2;
	}
}
