/*
 * The callback a cache implementation calls with the address and its new state.
 */
package com.velrovan.nikitalagurohani;

import com.velrovan.nikitalagurohani.CacheItem.CacheState;

/**
 * Told of every status change of a cache entry.
 */
public interface CacheListener
{
	void onStatusChanged(String uri, CacheState state);
}
