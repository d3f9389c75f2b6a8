/*
 * Tests the explanations built for failed HTTP calls and the one-line text made from exception
 * cause chains.
 */
package com.calderen.moadian.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calderen.moadian.net.MoadianLastHttpError;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class MessagesTest {

    /**
     * Wraps the status and body in an Entry with a fixed GET method and URL, so each case differs
     * only by status and body.
     */
    private static String explain(int status, String body) {
        return MoadianAuthErrorMessages.explainHttpFailure(
                new MoadianLastHttpError.Entry(status, "GET", "http://127.0.0.1/x", body));
    }

    @Test
    void httpFailuresAreExplainedByStatus() {
        assertTrue(explain(401, "").contains("Memory ID"));
        assertTrue(explain(403, "").contains("403"));
        assertTrue(explain(405, "").contains("آدرس وب‌سرویس نادرست"));
        assertTrue(explain(503, "").contains("سمت سرور"));
        // The 502 body holds a newline and 400 extra characters. It shows that the message names
        // the method and URL, turns the newline into a space, and cuts the body with an ellipsis
        // so the text stays under 500 characters.
        String long502 = explain(502, "a\nb" + "x".repeat(400));
        assertTrue(long502.contains("GET http://127.0.0.1/x"));
        assertTrue(long502.contains("a b") && long502.endsWith("…") && long502.length() < 500);
    }

    @Test
    void chainsAreReadOnOneLine() {
        Exception e = new IllegalStateException("outer", new IOException("outer", new IllegalArgumentException()));
        // The middle IOException repeats "outer" and appears only once. The innermost exception
        // has no message, so it is shown by its simple class name. rootMessage returns that
        // deepest entry.
        assertEquals("outer ← IllegalArgumentException", ExceptionMessages.fullChain(e));
        assertEquals("IllegalArgumentException", ExceptionMessages.rootMessage(e));
    }
}
