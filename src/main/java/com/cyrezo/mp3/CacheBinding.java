/*
 * Declares what a bound client can do with the audio cache, keyed by source URI: set an entry's
 * size, state or flag, start or cancel a download, fetch a file or delete its cached copy, look up
 * an entry, its file path and name, and find the cache directory.
 */
package com.cyrezo.mp3;

import android.app.PendingIntent;

import com.cyrezo.mp3.CacheItem.CacheState;

/**
 * What a bound client can ask of the audio cache. Every key is a track's source URI.
 */
public interface CacheBinding {

    void setItemSize(String fileName, int size);

    void setItemStateAndSize(String fileName, int size, CacheState state);

    void setItemState(String fileName, CacheState state);

    void setItemFlag(String fileName, boolean flag);

    boolean download(String fileName, boolean overwrite, boolean autoPlay, PendingIntent intent);

    void cancelDownload(String fileName);

    boolean downloadFile(String fileName);

    boolean deleteCached(String fileName);

    CacheItem getItem(String fileName);

    boolean hasItem(String fileName);

    boolean isItemDownloaded(String fileName);

    String getItemPath(String fileName);

    String getItemName(String fileName);

    String getCacheDirectory();
}
