// Stand-in for Urban Airship's push SDK (a push service that no registry serves): notification ids.
package com.urbanairship.util;

import java.util.concurrent.atomic.AtomicInteger;

public final class NotificationIdGenerator {

    private static final AtomicInteger LAST_ID = new AtomicInteger(1000);

    private NotificationIdGenerator() {
    }

    /** A new id on every call. */
    public static int nextID() {
        return LAST_ID.incrementAndGet();
    }
}
