/*
 * Builds distributed lock keys with a common prefix and reports whether a key is held. The
 * execution key joins model, org and start period. The model key uses the detail entity name.
 * Business may run only while the model lock has no holder.
 */
package kd.fi.pa.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;

/**
 * 分布式锁：执行锁 (模型+组织+期间) 与模型锁 (模型明细实体)。
 */
public class DLockHelper {

    private static final String KEY_PREFIX = "fi-pa-";

    private DLockHelper() {
    }

    public static DLock create(String key, String description) {
        return DLock.create(key, description);
    }

    /**
     * 模型锁 key，参数为模型明细实体编号
     */
    public static String getKey(String entityName) {
        return KEY_PREFIX + entityName;
    }

    /**
     * 执行锁 key；null 参数按 "null" 拼入
     */
    public static String getKey(Long analysisModelId, Long orgId, Long startPeriodId) {
        // Example: getKey(1L, 2L, null) gives "fi-pa-1_2_null".
        return KEY_PREFIX + analysisModelId + "_" + orgId + "_" + startPeriodId;
    }

    public static String getDLockInfoMsg(String key) {
        String holder = DLock.getLockInfo(key);
        // A null holder means the lock is free; otherwise the holder text is put into the message.
        if (holder == null) {
            return String.format(ResManager.loadKDString("锁%s未被占用", "DLockHelper_0", "fi-pa-business"), key);
        }
        return String.format(ResManager.loadKDString("锁%1$s已被占用：%2$s", "DLockHelper_1", "fi-pa-business"), key, holder);
    }

    /**
     * 模型锁被占用 (模型数据查询中) 时不可执行业务
     */
    public static boolean canExecBusiness(String modelLockKey) {
        // Runs a single holder check, so the lock can be taken right after it returns true.
        return DLock.getLockInfo(modelLockKey) == null;
    }
}
