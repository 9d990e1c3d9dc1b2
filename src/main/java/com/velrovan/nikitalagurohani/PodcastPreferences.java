/*
 * Maps the stored player setting to a PlayerType.
 */
package com.velrovan.nikitalagurohani;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the audio player settings from the default preferences.
 */
public class PodcastPreferences
{
	private static final String PLAYER_TYPE = "player_type";

	public static PlayerType getPlayerType(Context context)
	{
		// An unset value means STREAM; a stored name that matches no PlayerType constant makes
		// valueOf throw IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
			.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
