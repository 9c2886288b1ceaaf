package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.dataset.ListDataSet;

/**
 * Stand-in for the host platform (kd.bos): the result of {@code DataSet.groupBy()} with no group
 * fields. finish() gives one row of BigDecimal sums, named like the summed fields, or no row for an
 * empty input.
 */
public class GroupedDataSet {

    private final DataSet source;

    private final List<String> sumFields = new ArrayList<>();

    public GroupedDataSet(DataSet source) {
        this.source = source;
    }

    public GroupedDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    public DataSet finish() {
        Field[] fields = new Field[sumFields.size()];
        Object[] sums = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(sumFields.get(i), DataType.BigDecimalType);
            sums[i] = BigDecimal.ZERO;
        }
        boolean any = false;
        for (Row row : source) {
            any = true;
            for (int i = 0; i < fields.length; i++) {
                BigDecimal value = row.getBigDecimal(sumFields.get(i));
                if (value != null) {
                    sums[i] = ((BigDecimal) sums[i]).add(value);
                }
            }
        }
        List<Object[]> rows = any ? Collections.singletonList(sums) : Collections.<Object[]>emptyList();
        return new ListDataSet("groupBy", new RowMeta(fields), rows);
    }
}
