package kd.fi.pa.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache shared by all tasks, one region per module. It lives in this JVM, which is the only node
 * here.
 */
public class DistributeCache {

    private static final Map<IDataCacheModule, DistributeCache> CACHES = new ConcurrentHashMap<>();

    private final Map<String, byte[]> values = new ConcurrentHashMap<>();

    public static DistributeCache getCache(IDataCacheModule module) {
        return CACHES.computeIfAbsent(module, m -> new DistributeCache());
    }

    public void put(String key, byte[] value) {
        values.put(key, value);
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }
}
