package kd.bos.algo.dataset;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Stand-in for the host platform (kd.bos): a DataSet over a list of value arrays in RowMeta order
 * (query results and the results of DataSet operations). Every row handed out is its own object
 * and stays valid.
 */
public class ListDataSet extends AbstractDataSet {

    private final RowMeta rowMeta;

    private final List<Object[]> rows;

    public ListDataSet(String name, RowMeta rowMeta, List<Object[]> rows) {
        super(name, null, null);
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    @Override
    protected InnerRowIterator createIterator() {
        Iterator<Object[]> it = rows.iterator();
        return new InnerRowIterator() {
            @Override
            protected boolean _hasNext() {
                return it.hasNext();
            }

            @Override
            protected Row _next() {
                SettableArrayRow row = new SettableArrayRow(rowMeta);
                row.setValues(it.next());
                return row;
            }
        };
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        return rowMeta;
    }
}
