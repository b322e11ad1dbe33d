package com.cyrezo.mp3;

/**
 * One entry of the audio cache: a source URI, the file it is cached in and where it stands.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    /**
     * The source URI the entry is kept under; getItemPath(fileName) gives the cached file.
     */
    public String fileName;
    public String path = "";
    public int size;
    public CacheState state = CacheState.NONE;
    /**
     * Set while the downloaded file is kept in the cache.
     */
    public boolean cached;

    CacheItem(final String fileName) {
        this.fileName = fileName;
    }

    CacheItem(final CacheItem item) {
        fileName = item.fileName;
        path = item.path;
        size = item.size;
        state = item.state;
        cached = item.cached;
    }

    static CacheItem empty() {
        return new CacheItem("");
    }
}
