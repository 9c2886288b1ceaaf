package kd.bos.algo;

import java.io.Serializable;

/**
 * Stand-in for the host platform (kd.bos): a named, typed DataSet column.
 */
public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
