/*
 * Static reads of three boolean settings from the default shared preferences. Each is looked up
 * fresh on every call, so a changed setting applies at once.
 */
package com.velrovan.nikitalagurohani;

import android.preference.PreferenceManager;

/**
 * The audio cache's settings, read from the app's default shared preferences. Each is on unless
 * set to false.
 */
public final class CachePrefs
{
	/**
	 * Private, because the class holds only static helpers.
	 */
	private CachePrefs()
	{
	}
	
	private static boolean get(String key)
	{
		// A missing key reads as true, so every setting starts on.
		return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext()).getBoolean(key, true);
	}
	
	/**
	 * Whether the cache may download and delete files.
	 */
	public static boolean canDownload()
	{
		return get("audio_cache_download");
	}
	
	/**
	 * Whether downloaded files are kept from one session to the next.
	 */
	public static boolean isCacheEnabled()
	{
		return get("audio_cache_keep");
	}
	
	/**
	 * Whether queued items are downloaded without being asked again.
	 */
	public static boolean isAutoCacheEnabled()
	{
		return get("audio_cache_auto");
	}
}
