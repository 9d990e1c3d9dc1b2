/*
 * IntentService that rebuilds an AudioCacheMap from a JSON file in internal storage. The file has
 * one key per address, each mapping to an object with path, localName, progress, state and
 * downloaded. Intents are handled one at a time on the service's worker thread. The result goes
 * back only by broadcast, with the file name echoed so a receiver can tell which file the result
 * is for.
 */
package com.velrovan.nikitalagurohani;

import android.app.IntentService;
import android.content.Intent;

import com.velrovan.nikitalagurohani.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads the cache map from the named file (extra FILENAME) in the app's files directory, in the
 * form AudioCacheSaver writes, and broadcasts LOADED with the map as the AUDIO_CACHE extra, or
 * ERROR when the file cannot be read. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.velrovan.nikitalagurohani.extra.FILENAME");
		AudioCacheMap map = new AudioCacheMap();
		try
		{
			File file = getFileStreamPath(fileName);
			if (file.exists())
			{
				// The whole file is read in one go: its length in bytes sizes the buffer, and
				// readFully throws an IOException if fewer bytes arrive.
				byte[] bytes = new byte[(int)file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				try
				{
					in.readFully(bytes);
				}
				finally
				{
					in.close();
				}
				// The bytes are decoded as UTF-8, the same encoding AudioCacheSaver writes.
				JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
				for (Iterator<String> uris = json.keys(); uris.hasNext();)
				{
					String uri = uris.next();
					JSONObject itemJson = json.getJSONObject(uri);
					CacheItem item = new CacheItem();
					item.path = itemJson.getString("path");
					item.localName = itemJson.getString("localName");
					item.progress = itemJson.getInt("progress");
					// valueOf throws IllegalArgumentException for a name that is not a CacheState,
					// which is why the catch below lists it; a missing key throws JSONException
					// instead.
					item.state = CacheState.valueOf(itemJson.getString("state"));
					item.downloaded = itemJson.getBoolean("downloaded");
					map.items.put(uri, item);
				}
			}
		}
		catch (IOException | JSONException | IllegalArgumentException e)
		{
			// Any failure discards the partly built map, so a receiver gets either every entry or
			// none; ERROR carries only the file name.
			Intent error = new Intent("com.velrovan.nikitalagurohani.AudioCacheLoader.broadcast.ERROR");
			error.addCategory(Intent.CATEGORY_DEFAULT);
			error.putExtra("com.velrovan.nikitalagurohani.extra.FILENAME", fileName);
			sendBroadcast(error);
			return;
		}
		Intent loaded = new Intent("com.velrovan.nikitalagurohani.AudioCacheLoader.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra("com.velrovan.nikitalagurohani.extra.FILENAME", fileName);
		loaded.putExtra("com.velrovan.nikitalagurohani.extra.AUDIO_CACHE", map);
		sendBroadcast(loaded);
	}
}
