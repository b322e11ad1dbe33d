package com.cyrezo.mp3;

import com.cyrezo.mp3.CacheItem.CacheState;

/**
 * Told each time an entry of an AudioCacheMap changes state.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheState state);
}
