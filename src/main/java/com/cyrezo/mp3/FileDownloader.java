/*
 * Runs download requests one at a time on the IntentService worker thread, while onStartCommand
 * records cancels on the calling thread as they arrive. cancelTimes is shared by both and is
 * checked before the connection opens, after each buffer and after the copy ends. The body streams
 * into a ".part" file beside the target and is renamed into place only at the end. Every outcome
 * goes out as a local broadcast named PREFIX plus the state, carrying the request's extras so
 * receivers can tell which request it belongs to.
 */
package com.cyrezo.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request after another, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts carrying the request's extras.
 * The CANCEL action stops the download of FROM_URI requested before its TIMESTAMP, whether it
 * runs or still waits.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.cyrezo.mp3.FileDownloader.broadcast.";
    private static final String EXTRA = "com.cyrezo.mp3.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Source URI -> time of its latest cancel.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel is recorded here, before queuing, so a download already running sees it at its
        // next buffer. The cancel intent is queued as well, and onHandleIntent returns early
        // because it has an action.
        if (intent != null &&
            "com.cyrezo.mp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A cancel with no TIMESTAMP stores Long.MAX_VALUE, which stops every request for
                // that URI. A later cancel for the same URI replaces the earlier time.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(final Intent request) {
        final Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request cancelled at time 1000 stops if it was stamped 1000 or earlier, but not if it
        // was stamped 1001. A request with no TIMESTAMP counts as 0, so any recorded cancel stops
        // it.
        return cancelTime != null &&
               cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void broadcast(final Intent request, final String action, final Intent extras) {
        // The request's extras are copied first and the state's extras after them, so a state
        // extra wins on a shared key.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + action)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(request)
                        .putExtras(extras));
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        // Only plain requests with no action are downloads; CANCEL intents end here.
        if (request == null || request.getAction() != null) {
            return;
        }
        final String uri = request.getStringExtra(EXTRA + "FROM_URI");
        final File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Bytes go to the ".part" file, so the target path never holds a partial download.
        final File part = new File(target.getPath() + ".part");
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED", new Intent());
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200, such as 206 or 404, goes to the ERROR broadcast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " +
                                      connection.getResponseMessage() + ": " + uri);
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable =
                    request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the lowercased media type is compared: "Text/HTML; charset=utf-8" becomes
            // "text/html". The list entries must therefore be lowercase to match.
            if (type != null && unacceptable != null &&
                unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type + ": " + uri);
            }
            // This is -1 when the server sends no length, and that value is reported as
            // TOTAL_BYTES.
            final long total = connection.getContentLength();
            broadcast(request, "DOWNLOADING", new Intent());
            long progress = 0;
            // Starting the clock now means the first PROGRESS comes at least 500 ms after
            // DOWNLOADING, and later ones no closer than that.
            long lastReport = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    if (isCancelled(request)) {
                        // Breaking out lets try-with-resources close both streams before the part
                        // file is deleted below.
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = System.currentTimeMillis();
                        broadcast(request, "PROGRESS", new Intent()
                                .putExtra(EXTRA + "PROGRESS_BYTES", progress)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // Checked again because a break and a normal end of stream look the same here, and a
            // cancel that arrives after the last buffer still wins.
            if (isCancelled(request)) {
                part.delete();
                broadcast(request, "CANCELLED", new Intent());
            } else if (part.renameTo(target)) {
                broadcast(request, "DOWNLOADED", new Intent());
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException | RuntimeException ex) {
            // Any failure, including one raised by rename or by the content checks, removes the
            // partial file. String.valueOf turns a null message into "null".
            part.delete();
            broadcast(request, "ERROR", new Intent()
                    .putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(ex.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
