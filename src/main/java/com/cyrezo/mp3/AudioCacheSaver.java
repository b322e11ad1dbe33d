package com.cyrezo.mp3;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that app file and reports SAVED,
 * CANCELLED (no map registered) or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends ForegroundCacheService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.cyrezo.mp3.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        if (cache == null) {
            result = "CANCELLED";
        } else {
            try {
                cache.save(getFileStreamPath(fileName));
            } catch (IOException ex) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.cyrezo.mp3.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.cyrezo.mp3.extra.FILENAME", fileName));
    }
}
