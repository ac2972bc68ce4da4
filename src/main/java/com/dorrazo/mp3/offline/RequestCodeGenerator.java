package com.dorrazo.mp3.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on every call, so PendingIntents that differ only in their
 * extras are not taken for one another.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
