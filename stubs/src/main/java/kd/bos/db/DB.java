package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host platform (kd.bos): id generation. Ids are unique in the process, from one
 * counter that starts far above the small ids fixtures use.
 */
public final class DB {

    private static final AtomicLong NEXT_ID = new AtomicLong(100_000_000_000L);

    private DB() {
    }

    public static long genLongId(String entityNumber) {
        return genGlobalLongId();
    }

    public static long[] genLongIds(String entityNumber, int count) {
        return genGlobalLongIds(count);
    }

    public static long genGlobalLongId() {
        return NEXT_ID.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long last = NEXT_ID.addAndGet(count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = last - count + 1 + i;
        }
        return ids;
    }
}
