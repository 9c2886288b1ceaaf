package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Stand-in for the host platform (kd.bos): the columns of a DataSet, in order. Names are matched
 * ignoring case.
 */
public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    /**
     * The named field, or null when absent.
     */
    public Field getField(String name) {
        int index = getFieldIndex(name, false);
        return index < 0 ? null : fields[index];
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /**
     * The position of the named field; when absent, -1, or an exception if failIfMissing.
     */
    public int getFieldIndex(String name, boolean failIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failIfMissing) {
            throw new IllegalArgumentException("No field " + name + " in " + this);
        }
        return -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
