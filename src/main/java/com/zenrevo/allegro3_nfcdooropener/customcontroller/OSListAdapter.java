/*
 * Adapter that draws each map in a list as a row with an image, a title and an edit button, using
 * the keys "image" (an Integer drawable id), "title" and "edit". Rows are recycled through a
 * ListItemView holder stored as the view tag. Tapping a row's edit button opens a dialog prefilled
 * with that row's title. On OK, updateRemark checks the trimmed text and, if it is accepted,
 * writes it to the map, the on-screen row and the database. setListView must be called before an
 * edit is accepted, since updateRemark reads the ListView.
 */
package com.zenrevo.allegro3_nfcdooropener.customcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrevo.allegro3_nfcdooropener.R;
import com.zenrevo.allegro3_nfcdooropener.db.DatabaseHelper;

import java.util.List;
import java.util.Map;

public class OSListAdapter extends BaseAdapter
{
	private Activity activity = null;
	private LayoutInflater listContainer;  //视图容器
	private List<Map<String, Object>> listItems = null;
	private Context context = null;
	private Display screenDisplay = null; 
	private ListView listView = null;
	
	public OSListAdapter(Activity a, Display SD, List<Map<String, Object>> listItems)
	{
		activity = a;
		this.context = a;			
		this.listItems = listItems;
		listContainer = LayoutInflater.from(context);	//创建视图容器并设置上下文
		this.screenDisplay = SD;
	}
	
	public void setListView(ListView LV) {
		this.listView = LV;
	}
	
	public int getCount()
	{
		return listItems.size();
	}

	public Object getItem(int arg0)
	{
		return null;
	}

	public long getItemId(int arg0) 
	{
		
		return 0;
	}

	/**
	 * Inflates the row and sets fonts only when a new row is needed; a recycled row reuses its
	 * holder. The click listener is set again on every bind so that selectID is the current
	 * position, not the one the recycled row was first drawn for.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final int selectID = position;
		ListItemView  listItemView = null;
		if (convertView == null) 
		{
			listItemView = new ListItemView();
			//获取list_item布局文件的视图
			convertView = listContainer.inflate(R.layout.os_list_item, null);

			//获取控件对象
			listItemView.image = (ImageView)convertView.findViewById(R.id.os_image);
			listItemView.title = (TextView)convertView.findViewById(R.id.os_title);
			listItemView.edit = (Button)convertView.findViewById(R.id.os_edit);
			
			//设置字体
			Typeface myTypeface_Regular = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
			listItemView.title.setTypeface(myTypeface_Regular);
			listItemView.edit.setTypeface(myTypeface_Regular);
			
			//设置控件集到convertView
			convertView.setTag(listItemView);
		}
		else 
		{
			listItemView = (ListItemView)convertView.getTag();
		}

		//设置文字和图片
		listItemView.image.setBackgroundResource((Integer) listItems.get(position).get("image"));
		listItemView.title.setText((String) listItems.get(position).get("title"));
		listItemView.edit.setText((String) listItems.get(position).get("edit"));
		listItemView.edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OpenEditRemarkDialog(selectID);
			}
		});

		return convertView;
	}
	
	final public class ListItemView
	{                
		public ImageView image;
		public TextView title;
		public Button edit;
	}        
	
	void OpenEditRemarkDialog(final int selectID) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View layout = factory.inflate(R.layout.remark_dialog_layout, null);
		EditText etRemark = (EditText) layout.findViewById(R.id.et_remark);
		etRemark.setText((CharSequence)(listItems.get(selectID).get("title")));
		
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(context);
		customBuilder.setDialogWidth((int) (screenDisplay.getWidth() * 0.9))
					.setCancelable(false)
					.setTitle(context.getString(R.string.edit))
					.setContentView(layout)
					.setPositiveButton(context.getString(R.string.sure), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int whichButton) {
							final EditText etRemark = (EditText) layout.findViewById(R.id.et_remark);
							final String remark = etRemark.getText().toString().trim();
							// The dialog stays open when updateRemark rejects the text, so the
							// user can correct it.
							if(updateRemark(selectID, remark))
								dialog.dismiss();
						}
					})
					.setNegativeButton(context.getString(R.string.cancle), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
	} 
	
	/**
	 * Returns true only when the remark is not empty and isAliasLonely accepts it for database id
	 * index + 1. List positions start at 0 and ids at 1, so index 0 is row 1. Empty input or a
	 * conflicting alias shows a popup and returns false.
	 */
	boolean updateRemark(final int index, final String remark) {
		boolean updated = false;
		DatabaseHelper db = new DatabaseHelper(context);
		if(remark.equals("")) {
			new PopUp().makeText(activity, context.getString(R.string.nullRemark)).setDuration(Toast.LENGTH_SHORT).show();
		} else if(!db.isAliasLonely(remark, index + 1)) {
			new PopUp().makeText(activity, context.getString(R.string.conflictAlias)).setDuration(Toast.LENGTH_SHORT).show();
		} else {
			// Updates the row only if it is on screen: position 7 with first visible position 5 is
			// child 2. An off-screen row gives null and shows the new title from the map when it
			// is next bound.
			int visiblePos = listView.getFirstVisiblePosition();
			View view = listView.getChildAt(index - visiblePos);
			if(view != null) {
				ListItemView holder = (ListItemView)view.getTag();
				holder.title.setText(remark);
			}
			listItems.get(index).put("title", remark);
			db.operation("modifyOS", index + 1, remark);
			updated = true;
		}
		return updated;
	}
}
