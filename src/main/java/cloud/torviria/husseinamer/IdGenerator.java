package cloud.torviria.husseinamer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new number on each call, for PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
