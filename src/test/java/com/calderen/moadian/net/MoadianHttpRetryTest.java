package com.calderen.moadian.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

class MoadianHttpRetryTest {

    @Test
    void transientFailuresAreJudgedByTheDeepestCause() {
        assertTrue(MoadianHttpRetry.isTransient(new IllegalStateException(new SSLHandshakeException("x"))));
        assertTrue(MoadianHttpRetry.isTransient(new IOException("Connection reset by peer")));
        assertFalse(MoadianHttpRetry.isTransient(new IOException("HTTP 401")));
        assertFalse(MoadianHttpRetry.isTransient(new IllegalStateException("HTTP 500")));
    }

    @Test
    void onlyTransientFailuresAreTriedAgain() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        IllegalStateException refusal = new IllegalStateException("HTTP 403");
        assertSame(refusal, assertThrows(IllegalStateException.class, () -> MoadianHttpRetry.run(a -> {
            calls.incrementAndGet();
            throw refusal;
        })));
        assertEquals(1, calls.get());

        assertEquals(2, (int) MoadianHttpRetry.run(attempt -> {
            if (attempt == 1) {
                throw new UncheckedIOException(new ConnectException("refused"));
            }
            return attempt;
        }));
    }
}
