package com.ralsator.souratalkahfmichary;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on each call, so that PendingIntents that differ only
 * in their extras are not taken for one.
 */
public class RequestCodeGenerator {
    private static final AtomicInteger nextCode = new AtomicInteger(1);

    public static int next() {
        // Atomic, so two threads calling at once get different codes. Starts at 1 and wraps to
        // negative values after Integer.MAX_VALUE.
        return nextCode.getAndIncrement();
    }
}
