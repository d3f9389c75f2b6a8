/*
 * Runs a call up to MAX_ATTEMPTS times with a growing pause between tries, but only while
 * isTransient judges the failure to be a network or TLS hiccup. Any other exception, and the third
 * failure, is rethrown unchanged.
 */
package com.calderen.moadian.net;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

/** Retries transient Moadian handshake/connect failures (TLS, EOF, reset). */
public final class MoadianHttpRetry {
    public static final int MAX_ATTEMPTS = 3;
    public static final long BASE_DELAY_MS = 2_000L;

    private MoadianHttpRetry() {
    }

    @FunctionalInterface
    public interface RetryableCall<T> {
        /**
         * The attempt number starts at 1, so the call can change its work or its logging on each
         * try.
         */
        T run(int attempt) throws Exception;
    }

    public static <T> T run(RetryableCall<T> call) throws Exception {
        Exception last = null;
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                return call.run(attempt);
            } catch (Exception e) {
                last = e;
                if (attempt >= MAX_ATTEMPTS || !isTransient(e)) {
                    throw e;
                }
                // The backoff is linear: 2 s after attempt 1 and 4 s after attempt 2, so 6 s of
                // waiting at most. An interrupt during the sleep ends the loop with
                // InterruptedException.
                Thread.sleep(BASE_DELAY_MS * attempt);
            }
        }
        if (last != null) {
            throw last;
        }
        throw new IllegalStateException("retry loop ended without result");
    }

    public static boolean isTransient(Throwable t) {
        // Only the innermost cause is judged, so an IOException wrapping an SSLException counts as
        // transient.
        Throwable root = deepestCause(t);
        if (root instanceof SSLException) {
            return true;
        }
        if (root instanceof SocketException) {
            return true;
        }
        if (root instanceof EOFException) {
            return true;
        }
        if (root instanceof ConnectException) {
            return true;
        }
        if (root instanceof SocketTimeoutException) {
            return true;
        }
        // Any other IOException counts only if its lowercased message names one of these
        // connection failures.
        if (root instanceof IOException) {
            String msg = root.getMessage();
            if (msg != null) {
                String lower = msg.toLowerCase();
                return lower.contains("ssl")
                        || lower.contains("shut down")
                        || lower.contains("connection reset")
                        || lower.contains("broken pipe")
                        || lower.contains("unexpected end of stream");
            }
        }
        return false;
    }

    private static Throwable deepestCause(Throwable t) {
        if (t == null) {
            return null;
        }
        Throwable cur = t;
        // The walk also stops at a cause that points to itself.
        while (cur.getCause() != null && cur.getCause() != cur) {
            cur = cur.getCause();
        }
        return cur;
    }
}
