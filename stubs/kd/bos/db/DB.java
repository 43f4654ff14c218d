// Stand-in for the host platform: the database's id generator.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public final class DB {
    // Far above the ids that callers give their own data.
    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000_000_000L);

    private DB() {
    }

    public static long genLongId(String tableName) {
        return NEXT_ID.incrementAndGet();
    }
}
