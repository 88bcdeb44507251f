package com.zenrevo.allegro3_nfcdooropener.phoneinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.SecureRandom;

public class DeviceUUID 
{
	//ANDROID_ID, or where the phone has none a random 16-digit hex id kept in the preferences
	public static String getUUID(Context context)
	{
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null)
		{
			return id;
		}
		SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		id = prefs.getString("uuid", null);
		if (id == null)
		{
			id = Long.toHexString(new SecureRandom().nextLong() | Long.MIN_VALUE);
			prefs.edit().putString("uuid", id).commit();
		}
		return id;
	}
}
