/*
 * IntentService that turns a parcelled AudioCacheMap into JSON and writes it privately under the
 * given name, replacing any earlier file, then reports the outcome by broadcast. AudioCacheLoader
 * reads this exact JSON layout back, so the two must change together.
 */
package com.velrovan.nikitalagurohani;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map it is given (extra AUDIO_CACHE) as JSON to the named file (extra FILENAME)
 * in the app's files directory, then broadcasts SAVED, or CANCELLED when no map came, or ERROR.
 * Each address maps to an object with path, localName, progress, state and downloaded.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.FILENAME");
		final AudioCacheMap map = intent.getParcelableExtra("com.velrovan.nikitalagurohani.extra.AUDIO_CACHE");
		// A missing map counts as a cancelled save, and any existing file is left untouched.
		if (map == null)
		{
			broadcast("CANCELLED", fileName);
			return;
		}
		try
		{
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : map.items.entrySet())
			{
				CacheItem item = entry.getValue();
				JSONObject itemJson = new JSONObject();
				itemJson.put("path", item.path);
				itemJson.put("localName", item.localName);
				itemJson.put("progress", item.progress);
				itemJson.put("state", item.state.name());
				itemJson.put("downloaded", item.downloaded);
				json.put(entry.getKey(), itemJson);
			}
			// The JSON is fully built before the file is opened, so a JSONException leaves the old
			// file intact; opening with MODE_PRIVATE truncates the file before writing.
			OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
			try
			{
				out.write(json.toString().getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
			broadcast("SAVED", fileName);
		}
		catch (IOException | JSONException e)
		{
			broadcast("ERROR", fileName);
		}
	}
	
	private void broadcast(String result, String fileName)
	{
		// The result word completes the action name, so "SAVED" gives the action
		// com.velrovan.nikitalagurohani.AudioCacheSaver.broadcast.SAVED; the file name is echoed
		// in every case.
		Intent intent = new Intent("com.velrovan.nikitalagurohani.AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velrovan.nikitalagurohani.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
}
