package com.calderen.moadian.util;

import java.util.ArrayList;
import java.util.List;

/** Turns exceptions into one-line texts for the log and for dialogs. */
public final class ExceptionMessages {

    private ExceptionMessages() {
    }

    /**
     * The messages of the whole cause chain, outermost first, joined on one line. A message that
     * repeats the one before it is left out, and a missing message shows the class name.
     */
    public static String fullChain(Throwable t) {
        List<String> parts = new ArrayList<>();
        // A cause that refers back into the chain ends the walk.
        List<Throwable> seen = new ArrayList<>();
        for (Throwable cur = t; cur != null && !seen.contains(cur); cur = cur.getCause()) {
            seen.add(cur);
            String msg = messageOf(cur).replace('\n', ' ').trim();
            if (parts.isEmpty() || !parts.get(parts.size() - 1).equals(msg)) {
                parts.add(msg);
            }
        }
        return String.join(" ← ", parts);
    }

    /** The deepest cause's message, or its simple class name when it has none. */
    public static String rootMessage(Throwable t) {
        Throwable cur = t;
        while (cur.getCause() != null && cur.getCause() != cur) {
            cur = cur.getCause();
        }
        return messageOf(cur);
    }

    private static String messageOf(Throwable t) {
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }
}
