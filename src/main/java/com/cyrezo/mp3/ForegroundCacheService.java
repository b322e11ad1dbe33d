package com.cyrezo.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * A cache writer AudioCacheService starts with startForegroundService (AudioCacheSaver,
 * AudioCacheUpdater): it goes to the foreground under its own notification id before its work.
 */
abstract class ForegroundCacheService extends IntentService {

    private final int notificationId;

    ForegroundCacheService(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(notificationId,
                        new NotificationCompat.Builder(this, "audio_cache")
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .build());
        return super.onStartCommand(intent, flags, startId);
    }
}
