/*
 * Single-constant enum naming the PA region passed to DistributeCache.getCache.
 */
package kd.fi.pa.common.cache;

/**
 * 缓存模块
 */
public enum IDataCacheModule {
    PA
}
