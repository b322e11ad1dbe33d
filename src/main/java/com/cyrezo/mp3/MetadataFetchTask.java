package com.cyrezo.mp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status of a live stream: the /7.html page of the server the stream URL
 * names.
 */
class MetadataFetchTask extends TrackInfoLoader<String, ShoutcastInfo> {

    /** The server answered, but not with a status line. */
    static final int ERROR_NOT_STATUS = -1;
    /** The server could not be reached or read. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP status other than 200. */
    static final int ERROR_HTTP_STATUS = -3;

    private static final int TIMEOUT_MS = 10000;

    /**
     * Receives the outcome on the main thread. On failure onError comes first, with the stream
     * URL and an ERROR_ code, then onResult with {@link ShoutcastInfo#empty()}.
     */
    interface ItemListener {

        void onResult(ShoutcastInfo info);

        void onError(String html, int code);
    }

    private final ItemListener listener;
    private String streamUrl;
    private int error;

    MetadataFetchTask(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        error = ERROR_CONNECTION;
        try {
            URL stream = new URL(streamUrl);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast serves the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP_STATUS;
                    return null;
                }
                ShoutcastInfo info = ShoutcastInfo.parse(read(connection.getInputStream()));
                error = ERROR_NOT_STATUS;
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(streamUrl, error);
            info = ShoutcastInfo.empty();
        }
        listener.onResult(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
