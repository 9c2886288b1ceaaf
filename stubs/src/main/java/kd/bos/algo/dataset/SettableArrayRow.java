package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Stand-in for the host platform (kd.bos): a Row over an Object[] in RowMeta order; setValues
 * points it at another array, so one instance can serve every row of an iterator.
 */
public class SettableArrayRow implements Row {

    private final RowMeta rowMeta;

    private Object[] values;

    public SettableArrayRow(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public void setValues(Object[] values) {
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    @Override
    public Long getLong(String field) {
        Object value = get(field);
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    @Override
    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    @Override
    public Date getDate(String field) {
        return (Date) get(field);
    }
}
