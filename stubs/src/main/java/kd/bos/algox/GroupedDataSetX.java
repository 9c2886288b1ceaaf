package kd.bos.algox;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the host platform (kd.bos): a node's rows grouped on fields, waiting for a reduce.
 */
public class GroupedDataSetX {

    private final DataSetX source;

    private final String[] fields;

    GroupedDataSetX(DataSetX source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    /**
     * The function is called once per distinct key with the group's rows.
     */
    public DataSetX reduceGroup(GroupReduceFunction fn) {
        int[] keyIndexes = DataSetX.indexes(source.getRowMeta(), Arrays.asList(fields));
        return source.derive(fn.getResultRowMeta(), out -> {
            for (List<RowX> rows : DataSetX.group(source.rows(), keyIndexes).values()) {
                fn.reduce(rows, out::add);
            }
        });
    }
}
