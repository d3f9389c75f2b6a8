package com.calderen.moadian.net;

/** Thread-local record of the last HTTP error (body peeked by the client interceptor). */
public final class MoadianLastHttpError {
    /**
     * Kept per thread, so a caller only sees errors recorded on its own thread.
     */
    private static final ThreadLocal<Entry> LAST = new ThreadLocal<>();

    private MoadianLastHttpError() {
    }

    public record Entry(int statusCode, String method, String url, String body) {
    }

    public static void record(int statusCode, String method, String url, String body) {
        // Null parts are stored as empty strings.
        LAST.set(new Entry(statusCode, method == null ? "" : method, url == null ? "" : url, body == null ? "" : body));
    }

    /**
     * Reading clears the entry, so a second poll returns null until the next error.
     */
    public static Entry poll() {
        Entry e = LAST.get();
        LAST.remove();
        return e;
    }
}
