/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * asset folder and sound type from the extras and calls setSound. Any IOException from opening,
 * copying or entering the file becomes an ERROR broadcast whose message names the track; success
 * broadcasts RINGTONE_SET with the type echoed back. setSound picks the shared directory from the
 * type and flags only that type in the media-store columns. It then takes the source stream from
 * openTrack, copies it with copy, and sets the default sound only once a content uri exists.
 */
package com.cyrezo.mp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the ringtone, notification or alarm sound: the asset, cached or local file is
 * copied to the shared folder of that sound type, entered in the media store and set with
 * RingtoneManager. The outcome goes out as the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.cyrezo.mp3.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.cyrezo.mp3.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Holds a RingtoneManager TYPE_* value; it is also the extra that carries the type back in the
     * RINGTONE_SET broadcast.
     */
    static final String EXTRA_RINGTONE_TYPE = "com.cyrezo.mp3.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.cyrezo.mp3.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.cyrezo.mp3.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Without the extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            result = new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_RINGTONE_TYPE, type);
        } catch (IOException e) {
            result = new Intent(BROADCAST_ERROR).putExtra(AudioService.EXTRA_ERROR_MESSAGE,
                    getString(R.string.unable_to_set_sound, item.title));
        }
        // LocalBroadcastManager matches intents against IntentFilters, so a receiver's filter must
        // list CATEGORY_DEFAULT to get either broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * From Android 10 the media store places the copy in the shared folder; before, the file is
     * written there and then entered by its path.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        // Any type that is neither alarm nor notification, TYPE_ALL for instance, lands in the
        // Ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For the three single types exactly one of these flags is true, and IS_MUSIC keeps the
        // sound out of music lists.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        // Opening the source first means a track with no readable file fails before any
        // media-store row or shared file is created.
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // When the media store refuses the row, nothing is copied and the null uri is
                // turned into an IOException below.
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the shared sound folder when the device does not have it yet; the result
                // is not checked, and a failure surfaces when FileOutputStream throws.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                // The DATA column ties the new media-store row to the file that was just written.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
        } finally {
            // Closes the source in both branches even when copying or inserting throws; copy
            // closes only the output.
            in.close();
        }
        if (uri == null) {
            throw new IOException("Not entered in the media store: " + name);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * A live stream has no file to copy, and a web track only once it is in the cache.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset uris are relative to the assets root unless a folder is given, e.g. folder
            // "tones" and uri "bell.wav" open "tones/bell.wav".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        // A cached copy is preferred, so a web track already downloaded by AudioService can be
        // used.
        String cachedPath = AudioService.getCachedPath(item.uri);
        if (cachedPath != null) {
            return new FileInputStream(cachedPath);
        }
        if (item.type == AudioItem.TrackType.FILE) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        // FileNotFoundException is an IOException, so this case reaches the ERROR broadcast like
        // any other failure.
        throw new FileNotFoundException("No file for " + item.uri);
    }
}
