package kd.bos.algo;

import java.util.Iterator;

/**
 * Stand-in for the host platform (kd.bos): rows in memory with a RowMeta. The set is its own
 * iterator (one cursor for hasNext/next), while iterator() and every operation start a fresh
 * traversal, so isEmpty, copy and the others consume nothing.
 */
public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    boolean isEmpty();

    /**
     * An independent copy holding every row's values.
     */
    DataSet copy();

    /**
     * The number of non-null values of the field, or of distinct ones.
     */
    int count(String field, boolean distinct);

    /**
     * Only the listed (comma-separated) fields.
     */
    DataSet select(String fields);

    /**
     * The rows matching terms like {@code f = 1 and g = 'x'}.
     */
    DataSet filter(String expr);

    /**
     * Whole-set aggregation: {@code groupBy().sum(f).finish()}.
     */
    GroupedDataSet groupBy();

    DataSet union(DataSet other);

    RowMeta getRowMeta();

    @Override
    void close();
}
