package kd.bos.algox;

/**
 * Stand-in for the host platform (kd.bos): a row of a data-flow job, values by position in the
 * RowMeta order of its DataSetX.
 */
public class RowX {

    private final Object[] values;

    public RowX(int size) {
        this(new Object[size]);
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public int size() {
        return values.length;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    /**
     * The backing array.
     */
    public Object[] values() {
        return values;
    }
}
