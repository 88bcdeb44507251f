package com.zenrevo.allegro3_nfcdooropener.debug;

import com.zenrevo.allegro3_nfcdooropener.BuildConfig;

public class debug 
{
	// shows the logo splash before the entry screen
	public static boolean Logo = true;
	
	public static void printStr(String str)
	{
		if (BuildConfig.DEBUG)
		{
			System.out.println(str);
		}
	}
}
