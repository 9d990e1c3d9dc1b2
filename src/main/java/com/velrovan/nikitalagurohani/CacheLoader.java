/*
 * The contract that both the cache map and its service fulfil, so screens can query and update
 * entries by address whichever one holds them.
 */
package com.velrovan.nikitalagurohani;

import com.velrovan.nikitalagurohani.CacheItem.CacheState;

/**
 * The audio cache's operations, keyed by the audio address (uri). Implemented by the map itself
 * (AudioCacheMap) and by the service that owns it (AudioCacheService).
 */
public interface CacheLoader
{
	CacheItem getItem(String uri);
	
	boolean hasItem(String uri);
	
	String getCacheDirectory();
	
	void setProgress(String uri, int progress);
	
	/**
	 * Sets an entry's progress and state in one call, while setProgress and setStatus each change
	 * only one of them.
	 */
	void setItem(String uri, int progress, CacheState state);
	
	void setStatus(String uri, CacheState state);
	
	void setListener(CacheListener listener);
	
	void setPath(String uri, String path);
	
	/**
	 * Sets the flag that isCached() reads.
	 */
	void setDownloaded(String uri, boolean isDownloaded);
	
	/**
	 * True when the entry is marked downloaded.
	 */
	boolean isCached(String uri);
	
	CacheState getStatus(String uri);
	
	String getFilePath(String uri);
	
	String getLocalName(String uri);
	
	/**
	 * Returns a file path under the cache directory made from the given name.
	 */
	String generatePath(String localName);
}
