package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Stand-in for the host platform (kd.bos): the base of every DataSet. Subclasses supply
 * createIterator (called again for every traversal) and createTargetRowMeta; every operation is
 * built on them and gives an in-memory ListDataSet holding copied values, so results stay valid
 * after this set (or the source it was built from) is closed. The environment is an opaque object
 * passed along from set to set.
 */
public abstract class AbstractDataSet implements DataSet {

    private final String name;

    private final Object environment;

    private RowMeta rowMeta;

    private Iterator<Row> cursor;

    private boolean closed;

    protected AbstractDataSet(String name, Object environment, AbstractDataSet source) {
        this.name = name;
        this.environment = environment;
    }

    protected abstract InnerRowIterator createIterator();

    protected abstract RowMeta createTargetRowMeta();

    /**
     * Runs once, on the first close.
     */
    protected void realClose() {
    }

    public Object getEnvironment() {
        return environment;
    }

    @Override
    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            rowMeta = createTargetRowMeta();
        }
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return createIterator();
    }

    @Override
    public boolean hasNext() {
        return cursor().hasNext();
    }

    @Override
    public Row next() {
        return cursor().next();
    }

    private Iterator<Row> cursor() {
        if (cursor == null) {
            cursor = createIterator();
        }
        return cursor;
    }

    @Override
    public boolean isEmpty() {
        return !createIterator().hasNext();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            realClose();
        }
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(name, getRowMeta(), values(this, row -> true));
    }

    @Override
    public int count(String field, boolean distinct) {
        Collection<Object> seen = distinct ? new HashSet<>() : new ArrayList<>();
        for (Row row : this) {
            Object value = row.get(field);
            if (value != null) {
                seen.add(value);
            }
        }
        return seen.size();
    }

    @Override
    public DataSet select(String fields) {
        String[] names = fields.split(",");
        Field[] selected = new Field[names.length];
        int[] index = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            index[i] = getRowMeta().getFieldIndex(names[i].trim());
            selected[i] = getRowMeta().getField(index[i]);
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] values : values(this, row -> true)) {
            Object[] picked = new Object[index.length];
            for (int i = 0; i < index.length; i++) {
                picked[i] = values[index[i]];
            }
            rows.add(picked);
        }
        return new ListDataSet(name, new RowMeta(selected), rows);
    }

    @Override
    public DataSet filter(String expr) {
        FilterExpr filter = new FilterExpr(expr);
        return new ListDataSet(name, getRowMeta(), values(this, row -> filter.test(row::get)));
    }

    @Override
    public GroupedDataSet groupBy() {
        return new GroupedDataSet(this);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> rows = values(this, row -> true);
        rows.addAll(values(other, row -> true));
        return new ListDataSet(name, getRowMeta(), rows);
    }

    /**
     * Copies of the values of the set's rows that pass, read on a fresh traversal.
     */
    private static List<Object[]> values(DataSet set, Predicate<Row> keep) {
        int size = set.getRowMeta().getFieldCount();
        List<Object[]> rows = new ArrayList<>();
        for (Row row : set) {
            if (keep.test(row)) {
                Object[] values = new Object[size];
                for (int i = 0; i < size; i++) {
                    values[i] = row.get(i);
                }
                rows.add(values);
            }
        }
        return rows;
    }
}
