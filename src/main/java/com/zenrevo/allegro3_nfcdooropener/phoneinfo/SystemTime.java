package com.zenrevo.allegro3_nfcdooropener.phoneinfo;

public class SystemTime 
{
	private static final long threeMinutes = 3 * 60 * 1000;
	
	//milliseconds since the epoch, as text
	public static String getSystemCurrentTime()
	{
		return String.valueOf(System.currentTimeMillis());
	}
	
	//an empty time means no wrong try was recorded
	public static boolean isAbove3min(String time)
	{
		if (time == null || time.isEmpty())
		{
			return true;
		}
		return System.currentTimeMillis() - Long.parseLong(time) >= threeMinutes;
	}
}
