package com.cyrezo.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map saved in the app's file FILENAME, registers it with
 * AudioCacheService.putCache and reports LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.cyrezo.mp3.extra.FILENAME");
        final File file = getFileStreamPath(fileName);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            final AudioCacheMap cache =
                    new AudioCacheMap(AudioCacheService.getMaxEntries(), null);
            try {
                cache.load(file);
                AudioCacheService.putCache(fileName, cache);
            } catch (IOException ex) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.cyrezo.mp3.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
