package com.cyrezo.mp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes so that each PendingIntent the app makes stays distinct.
 */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
