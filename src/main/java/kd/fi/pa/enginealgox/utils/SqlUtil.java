package kd.fi.pa.enginealgox.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;

/**
 * DbOutput 的 SQL；字段 p 对应列 "f" + p，参数按 RowMeta 顺序绑定
 */
public final class SqlUtil {

    private SqlUtil() {
    }

    /**
     * INSERT INTO t (fa, fb, ...) VALUES (?, ?, ...)
     */
    public static String getInsertSQL(RowMeta rowMeta, String tableName) {
        String[] names = rowMeta.getFieldNames();
        return "INSERT INTO " + tableName + " ("
                + Arrays.stream(names).map(name -> "f" + name).collect(Collectors.joining(", "))
                + ") VALUES (" + String.join(", ", Collections.nCopies(names.length, "?")) + ")";
    }

    /**
     * UPDATE t SET fa = ?, ... WHERE f&lt;last&gt; = ?；最后一个字段为主键 (id)
     */
    public static String getUpdateSQL(RowMeta rowMeta, String tableName) {
        String[] names = rowMeta.getFieldNames();
        int last = names.length - 1;
        return "UPDATE " + tableName + " SET "
                + Arrays.stream(names, 0, last).map(name -> "f" + name + " = ?").collect(Collectors.joining(", "))
                + " WHERE f" + names[last] + " = ?";
    }
}
