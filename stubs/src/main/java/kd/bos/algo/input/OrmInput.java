package kd.bos.algo.input;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform (kd.bos): a data-flow input reading an entity like
 * QueryServiceHelper.queryDataSet. Its RowMeta is the select list, aliases as names; the query runs
 * once, when the RowMeta or the rows are first needed.
 */
public class OrmInput {

    private final String algoKey;

    private final String entityNumber;

    private final String selectFields;

    private final QFilter[] filters;

    private DataSet result;

    public OrmInput(String algoKey, String entityNumber, String selectFields, QFilter[] filters) {
        this.algoKey = algoKey;
        this.entityNumber = entityNumber;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public RowMeta getRowMeta() {
        return read().getRowMeta();
    }

    /**
     * Stand-in only: the query's result (each call may traverse it afresh).
     */
    public DataSet read() {
        if (result == null) {
            result = QueryServiceHelper.queryDataSet(algoKey, entityNumber, selectFields, filters, null);
        }
        return result;
    }

    @Override
    public String toString() {
        return "OrmInput[" + entityNumber + ": " + selectFields + " where " + Arrays.toString(filters) + "]";
    }
}
