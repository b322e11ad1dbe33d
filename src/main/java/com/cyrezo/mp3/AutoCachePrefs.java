package com.cyrezo.mp3;

import android.os.Environment;

/**
 * When the audio cache may keep and fetch files. The cache lives on shared storage (see
 * AudioCacheMap.getDirectory), so both need that storage mounted.
 */
public class AutoCachePrefs {

    static boolean isAutoCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isAutoDownloadEnabled() {
        return isAutoCacheEnabled();
    }
}
