/*
 * Runs MetadataFetchTask against a local HTTP server whose /7.html page and status code each test
 * sets, and records every listener call in order. A well-formed status line must give one result
 * with its fields. A page that does not parse, an error status and an unreachable server each give
 * one error call with its code, followed by a result holding the shared empty info.
 */
package com.cyrezo.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The Shoutcast status fetch against a server on 127.0.0.1 serving /7.html pages.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {

    private HttpServer server;
    /**
     * Body and status the /7.html handler returns; each test sets them before fetching.
     */
    private String page;
    private int status;
    private final List<String> calls = new ArrayList<String>();
    private ShoutcastInfo result;

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port, read back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void fetch(String streamUrl) throws Exception {
        // Cleared per fetch, so calls holds only this fetch's listener calls in order.
        calls.clear();
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ItemListener() {
            @Override
            public void onResult(ShoutcastInfo info) {
                calls.add("result");
                result = info;
            }

            @Override
            public void onError(String html, int code) {
                calls.add("error " + html + " " + code);
            }
        });
        task.execute(streamUrl);
        // get() waits for the background request; idle() then runs the listener calls on the main
        // looper.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusLineOfTheStreamsServer() throws Exception {
        status = 200;
        // Fields split at commas: 12, 1, 30, 100, 9 and 128 fill the six counters in order, and
        // the rest, comma included, is the song title.
        page = "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>";
        // The stream URL's path is /stream while only /7.html is served, so a result shows the
        // task reached the status page on the stream's host and port.
        fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");

        assertEquals("[result]", calls.toString());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band - Song, live", result.getSongTitle());
    }

    @Test
    public void reportsABadPageOrServerThenGivesEmptyInfo() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        status = 200;
        page = "<html><body>Not a status page</body></html>";
        fetch(url);
        // The error carries the URL passed in and -1 for a page that does not parse.
        assertEquals("[error " + url + " -1, result]", calls.toString());
        assertSame(ShoutcastInfo.empty(), result);

        status = 404;
        fetch(url);
        // A 404 status gives -3.
        assertEquals("[error " + url + " -3, result]", calls.toString());
        assertSame(ShoutcastInfo.empty(), result);

        int port = server.getAddress().getPort();
        server.stop(0);
        fetch("http://127.0.0.1:" + port + "/");
        // With the server stopped, the connection cannot be made and the code is -2.
        assertEquals("[error http://127.0.0.1:" + port + "/ -2, result]", calls.toString());
    }
}
