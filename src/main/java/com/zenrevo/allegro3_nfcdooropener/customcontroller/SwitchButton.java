package com.zenrevo.allegro3_nfcdooropener.customcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

//on/off switch: a click toggles it, its background shows the two states in two colours
public class SwitchButton extends CompoundButton
{
	public SwitchButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
