package com.cyrezo.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that app file and reports SAVED,
 * CANCELLED (no map registered) or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(R.id.audio_cache_saver_notification,
                        new NotificationCompat.Builder(this, "audio_cache")
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .build());
        return super.onStartCommand(intent, flags, startId);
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
