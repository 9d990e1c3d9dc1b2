/*
 * A plain mutable record of one cached audio address; callers set its fields directly, and empty()
 * gives the starting value.
 */
package com.velrovan.nikitalagurohani;

/**
 * One entry of the audio cache: where the file for an address is kept, how far it got and what
 * state it is in.
 */
public class CacheItem
{
	/**
	 * The states an entry goes through: download states set by the cache service, play states set
	 * by the screens.
	 */
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}
	
	/**
	 * Empty rather than null until a file path is set, so it can be read without a null check.
	 */
	public String path = "";
	public String localName = "";
	public int progress;
	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	
	/**
	 * Returns a new entry with no file, no progress and the state NONE.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
