/*
 * Reads the app's title from its ApplicationInfo, either as the label's resource id or as a
 * resolved string.
 */
package com.velrovan.nikitalagurohani;

import android.content.Context;

/**
 * Reads the application's title.
 */
public class AppUtils
{
	/**
	 * Returns the string resource id of the application label, or 0 when the label is not a resource.
	 */
	public static int getAppTitleId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * Returns the string with the given id, or the application label when the id is -1 or 0.
	 */
	public static String getAppTitle(Context context, int titleId)
	{
		// Only positive ids are looked up, so both 0 and -1 fall through to loadLabel, which
		// resolves the label whether it is a resource or literal text.
		if (titleId > 0)
			return context.getString(titleId);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
