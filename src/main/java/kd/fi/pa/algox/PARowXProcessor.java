/*
 * Pairs a RowMeta with a RowX and maps field names to column indexes for reads and writes. Reads
 * return null for names the structure lacks. updateValue stores the value as given and fails on an
 * unknown name, while updateValueSpecial converts to the field's declared type and skips unknown
 * names.
 */
package kd.fi.pa.algox;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 按字段名读写一行 RowX
 */
public class PARowXProcessor {

    private final RowMeta rowMeta;

    private final RowX rowX;

    /**
     * Package-private, so instances come from PARowMetaBuilder; the row is held by reference, so
     * writes reach the caller's RowX.
     */
    PARowXProcessor(RowMeta rowMeta, RowX rowX) {
        this.rowMeta = rowMeta;
        this.rowX = rowX;
    }

    /**
     * 字段值；字段不存在时为 null (如映射表推导目标为非资料维度时，未关联维度资料的值列)
     */
    public Object getValue(String name) {
        return getValueSpecial(name);
    }

    /**
     * 字段值；字段不存在时为 null
     */
    public Object getValueSpecial(String name) {
        int index = rowMeta.getFieldIndex(name, false);
        // A negative index marks a missing field here, so the read returns null instead of
        // failing.
        return index < 0 ? null : rowX.get(index);
    }

    /**
     * 设置字段值 (原样)；字段不存在时抛出异常
     */
    public PARowXProcessor updateValue(String name, Object value) {
        rowX.set(rowMeta.getFieldIndex(name), value);
        return this;
    }

    /**
     * 设置字段值并转换为字段类型 (如 Integer 转 Long)；字段不存在时忽略
     */
    public void updateValueSpecial(String name, Object value) {
        Field field = rowMeta.getField(name);
        if (field != null) {
            rowX.set(rowMeta.getFieldIndex(name), convert(value, field.getDataType()));
        }
    }

    public RowX getRowX() {
        return rowX;
    }

    private static Object convert(Object value, DataType dataType) {
        if (value == null) {
            return null;
        }
        // The trimmed text is used only when the value is not already of the target class, e.g. "
        // 42 " becomes 42L for LongType, while "" becomes null for any numeric type.
        String text = value.toString().trim();
        switch (dataType) {
            case LongType:
                if (value instanceof Number) {
                    // Narrowing through Number drops decimals, e.g. 3.9 becomes 3L.
                    return ((Number) value).longValue();
                }
                return text.isEmpty() ? null : Long.valueOf(text);
            case IntegerType:
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }
                return text.isEmpty() ? null : Integer.valueOf(text);
            case BigDecimalType:
                if (value instanceof BigDecimal) {
                    return value;
                }
                return text.isEmpty() ? null : new BigDecimal(text);
            case StringType:
                // Strings keep the untrimmed toString; unlisted types pass through unchanged.
                return value.toString();
            default:
                return value;
        }
    }
}
