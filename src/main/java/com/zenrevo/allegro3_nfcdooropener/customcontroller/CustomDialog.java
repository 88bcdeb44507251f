/*
 * Builds and shows a themed dialog from the custom_dialog layout. Builder gathers the width,
 * cancelability, title, a message string resource, an extra content view and two button texts with
 * their listeners through chained setters. create() then inflates the layout, fills it, wires both
 * buttons, shows the dialog and only after that sizes its window.
 */
package com.zenrevo.allegro3_nfcdooropener.customcontroller;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrevo.allegro3_nfcdooropener.R;

/**
 * Dialog drawn from custom_dialog. Its buttons only call their listeners: closing it is theirs.
 */
public class CustomDialog extends Dialog
{
	/**
	 * theme is a style resource; Builder.create() always passes R.style.Dialog.
	 */
	public CustomDialog(Context context, int theme)
	{
		super(context, theme);
	}
	
	public static class Builder
	{
		private Context context = null;
		/**
		 * Applied to the window after showing; the height always wraps the content.
		 */
		private int dialogWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
		private boolean cancelable = true;
		private String title = null;
		/**
		 * A string resource id; 0 means no message, and create() then hides the message view.
		 */
		private int message = 0;
		/**
		 * Added inside dialog_content below the title and message; null adds nothing.
		 */
		private View contentView = null;
		private String positiveButtonText = null;
		private String negativeButtonText = null;
		private DialogInterface.OnClickListener positiveButtonListener = null;
		private DialogInterface.OnClickListener negativeButtonListener = null;
		
		public Builder(Context context)
		{
			this.context = context;
		}
		
		public Builder setDialogWidth(int width)
		{
			dialogWidth = width;
			return this;
		}
		
		public Builder setCancelable(boolean cancelable)
		{
			this.cancelable = cancelable;
			return this;
		}
		
		public Builder setTitle(String title)
		{
			this.title = title;
			return this;
		}
		
		public Builder setMessage(int message)
		{
			this.message = message;
			return this;
		}
		
		public Builder setContentView(View view)
		{
			contentView = view;
			return this;
		}
		
		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener)
		{
			positiveButtonText = text;
			positiveButtonListener = listener;
			return this;
		}
		
		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener)
		{
			negativeButtonText = text;
			negativeButtonListener = listener;
			return this;
		}
		
		//builds the dialog and shows it
		public CustomDialog create()
		{
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
			((TextView) layout.findViewById(R.id.dialog_title)).setText(title);
			TextView messageView = (TextView) layout.findViewById(R.id.dialog_message);
			// setText(int) looks the id up as a resource, so 0 never reaches it and the view is
			// set to GONE instead.
			if (message != 0)
			{
				messageView.setText(message);
			}
			else
			{
				messageView.setVisibility(View.GONE);
			}
			if (contentView != null)
			{
				((LinearLayout) layout.findViewById(R.id.dialog_content)).addView(contentView);
			}
			// Both buttons are wired even when no text was set; each passes this dialog and
			// BUTTON_POSITIVE or BUTTON_NEGATIVE, so one listener can tell them apart and dismiss
			// the dialog.
			setButton(dialog, (Button) layout.findViewById(R.id.positiveButton), positiveButtonText,
					positiveButtonListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (Button) layout.findViewById(R.id.negativeButton), negativeButtonText,
					negativeButtonListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			// With false, the back key no longer closes the dialog.
			dialog.setCancelable(cancelable);
			dialog.show();
			// The width is set once show() has put the window up; for example,
			// setDialogWidth(MATCH_PARENT) stretches the dialog across the screen.
			dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			return dialog;
		}
		
		private void setButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which)
		{
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
