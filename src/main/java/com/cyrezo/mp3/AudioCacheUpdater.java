package com.cyrezo.mp3;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the
 * registered map if there is one, else the saved file) and saves that file. Reports SAVED or
 * ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends ForegroundCacheService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (!"com.cyrezo.mp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra("com.cyrezo.mp3.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.cyrezo.mp3.extra.KEY");
        final File file = getFileStreamPath(fileName);
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getMaxEntries(), null);
                if (file.exists()) {
                    cache.load(file);
                }
            }
            cache.setPath(key, intent.getStringExtra("com.cyrezo.mp3.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(file);
        } catch (IOException ex) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.cyrezo.mp3.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
