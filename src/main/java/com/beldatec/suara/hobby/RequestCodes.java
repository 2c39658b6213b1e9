/*
 * Counts up one shared atomic integer, so each call in the process gets a new code, starting at 1.
 */
package com.beldatec.suara.hobby;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, unique within the process */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {}

    public static int next() {
        return last.incrementAndGet();
    }
}
