/*
 * Hands out primary keys for new AlgoX rows, fetching them from DB.genGlobalLongIds a hundred at a
 * time and serving them in order.
 */
package kd.fi.pa.algox;

import java.io.Serializable;

import kd.bos.db.DB;

/**
 * AlgoX 新增行主键；在驱动端创建、在执行端使用，号段 (进程内唯一) 按需批量取
 */
public class PAIdCreator implements Serializable {

    private static final long serialVersionUID = 3017384420578116361L;

    private static final int BATCH_SIZE = 100;

    /**
     * Transient, so a deserialized copy starts with null and fetches its own batch on the first
     * getId call.
     */
    private transient long[] ids;

    private transient int next;

    public synchronized long getId() {
        if (ids == null || next == ids.length) {
            ids = DB.genGlobalLongIds(BATCH_SIZE);
            next = 0;
        }
        return ids[next++];
    }
}
