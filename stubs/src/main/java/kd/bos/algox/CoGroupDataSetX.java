package kd.bos.algox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host platform (kd.bos): the rows of two nodes grouped on key pairs added with
 * on() (several pairs form a composite key; none puts all rows in one group). The function is
 * called once per distinct key with both sides' rows; either side may be empty.
 */
public class CoGroupDataSetX extends DataSetX {

    private final DataSetX left;

    private final DataSetX right;

    private final CoGroupFunction fn;

    private final List<String> leftKeys = new ArrayList<>();

    private final List<String> rightKeys = new ArrayList<>();

    CoGroupDataSetX(DataSetX left, DataSetX right, CoGroupFunction fn) {
        super(left.session, fn.getResultRowMeta(), null);
        this.left = left;
        this.right = right;
        this.fn = fn;
    }

    public CoGroupDataSetX on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    @Override
    List<RowX> compute() {
        Map<List<Object>, List<RowX>> leftGroups = group(left.rows(), indexes(left.getRowMeta(), leftKeys));
        Map<List<Object>, List<RowX>> rightGroups = group(right.rows(), indexes(right.getRowMeta(), rightKeys));
        Set<List<Object>> keys = new LinkedHashSet<>(leftGroups.keySet());
        keys.addAll(rightGroups.keySet());
        List<RowX> out = new ArrayList<>();
        for (List<Object> key : keys) {
            fn.coGroup(leftGroups.getOrDefault(key, Collections.emptyList()),
                    rightGroups.getOrDefault(key, Collections.emptyList()), out::add);
        }
        return out;
    }
}
