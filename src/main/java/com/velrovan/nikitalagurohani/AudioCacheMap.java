/*
 * In-memory audio cache keyed by address. Setters create an entry on demand through obtain(), and
 * getters fall back to CacheItem.empty() for an unknown address. setStatus and setItem also notify
 * the single registered CacheListener. The map is written to and rebuilt from a Parcel entry by
 * entry, which is how it passes through intents to AudioCacheSaver and back from AudioCacheLoader.
 */
package com.velrovan.nikitalagurohani;

import android.os.Parcel;
import android.os.Parcelable;

import com.velrovan.nikitalagurohani.CacheItem.CacheState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache held in memory: a map from audio address to CacheItem. It travels between the
 * cache service and its saver and loader as a Parcelable; the listener does not travel with it.
 */
public class AudioCacheMap implements CacheLoader, Parcelable
{
	/**
	 * A shared empty map. AudioCacheService never keeps it as its own cache.
	 */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();
	
	/** The entries by address, in the order they were added. */
	final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;
	
	/**
	 * Returns the entry for uri, adding a fresh CacheItem first when none exists. Every setter
	 * except setProgress goes through here.
	 */
	private CacheItem obtain(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}
	
	@Override
	public CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		return (item != null) ? item : CacheItem.empty();
	}
	
	@Override
	public boolean hasItem(String uri)
	{
		return items.containsKey(uri);
	}
	
	/**
	 * The "audio" folder in the app's cache directory.
	 */
	@Override
	public String getCacheDirectory()
	{
		return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
	}
	
	@Override
	public void setProgress(String uri, int progress)
	{
		// setProgress alone never creates an entry, so progress reported for an unknown address is
		// dropped.
		CacheItem item = items.get(uri);
		if (item != null)
			item.progress = progress;
	}
	
	@Override
	public void setItem(String uri, int progress, CacheState state)
	{
		// Progress is stored before setStatus fires the listener, so a listener that reads the
		// item during its callback already sees the new progress.
		obtain(uri).progress = progress;
		setStatus(uri, state);
	}
	
	/**
	 * Adds the entry when missing. The listener hears of every call, even when the state stays
	 * the same.
	 */
	@Override
	public void setStatus(String uri, CacheState state)
	{
		obtain(uri).state = state;
		if (listener != null)
			listener.onStatusChanged(uri, state);
	}
	
	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public void setPath(String uri, String path)
	{
		CacheItem item = obtain(uri);
		item.path = path;
		// localName is the path's last segment; for example, a path ending in audio/x_song.mp3
		// gives x_song.mp3.
		item.localName = new File(path).getName();
	}
	
	@Override
	public void setDownloaded(String uri, boolean isDownloaded)
	{
		obtain(uri).downloaded = isDownloaded;
	}
	
	@Override
	public boolean isCached(String uri)
	{
		return getItem(uri).downloaded;
	}
	
	@Override
	public CacheState getStatus(String uri)
	{
		return getItem(uri).state;
	}
	
	@Override
	public String getFilePath(String uri)
	{
		return getItem(uri).path;
	}
	
	@Override
	public String getLocalName(String uri)
	{
		return getItem(uri).localName;
	}
	
	/**
	 * The file name is the name's hash followed by its last part with every character other than
	 * letters, digits, '.', '_' and '-' replaced by '_', so two addresses ending alike get two
	 * files.
	 */
	@Override
	public String generatePath(String localName)
	{
		// For a name ending in "a b.mp3", getName() gives "a b.mp3" and the regex turns it into
		// "a_b.mp3". The prefix is the hex of the whole string's hashCode, and Integer.toHexString
		// treats a negative hash as unsigned, so the prefix never has a minus sign.
		String tail = new File(localName).getName().replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCacheDirectory(), Integer.toHexString(localName.hashCode()) + "_" + tail).getPath();
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The count comes first so createFromParcel knows how many records follow. The fields of
		// each record must stay in exactly this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeString(item.localName);
			out.writeInt(item.progress);
			// The state travels as its enum name, and downloaded travels as 1 or 0.
			out.writeString(item.state.name());
			out.writeInt(item.downloaded ? 1 : 0);
		}
	}
	
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			// The listener is not in the parcel, so the rebuilt map starts without one.
			AudioCacheMap map = new AudioCacheMap();
			// A count of zero or less reads no records and yields an empty map.
			for (int count = in.readInt(); count > 0; count--)
			{
				CacheItem item = new CacheItem();
				String uri = in.readString();
				item.path = in.readString();
				item.localName = in.readString();
				item.progress = in.readInt();
				item.state = CacheState.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
				map.items.put(uri, item);
			}
			return map;
		}
		
		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
