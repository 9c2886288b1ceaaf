package kd.bos.algox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * Stand-in for the host platform (kd.bos): an inner or left join of two nodes on the key pairs added
 * with on(). Rows carry the left columns, then the right ones; with a left join, left rows without
 * a match keep null right columns.
 */
public class JoinDataSetX extends DataSetX {

    private final DataSetX left;

    private final DataSetX right;

    private final boolean keepUnmatched;

    private final List<String> leftKeys = new ArrayList<>();

    private final List<String> rightKeys = new ArrayList<>();

    JoinDataSetX(DataSetX left, DataSetX right, boolean keepUnmatched) {
        super(left.session, concat(left.getRowMeta(), right.getRowMeta()), null);
        this.left = left;
        this.right = right;
        this.keepUnmatched = keepUnmatched;
    }

    private static RowMeta concat(RowMeta left, RowMeta right) {
        Field[] fields = new Field[left.getFieldCount() + right.getFieldCount()];
        System.arraycopy(left.getFields(), 0, fields, 0, left.getFieldCount());
        System.arraycopy(right.getFields(), 0, fields, left.getFieldCount(), right.getFieldCount());
        return new RowMeta(fields);
    }

    public JoinDataSetX on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    /**
     * Only the named columns of each side, left ones first.
     */
    public DataSetX select(String[] leftFields, String[] rightFields) {
        int leftCount = left.getRowMeta().getFieldCount();
        int[] indexes = new int[leftFields.length + rightFields.length];
        Field[] fields = new Field[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            boolean isLeft = i < leftFields.length;
            RowMeta side = isLeft ? left.getRowMeta() : right.getRowMeta();
            int index = side.getFieldIndex(isLeft ? leftFields[i] : rightFields[i - leftFields.length]);
            fields[i] = side.getField(index);
            indexes[i] = isLeft ? index : leftCount + index;
        }
        return derive(new RowMeta(fields), out -> {
            for (RowX row : rows()) {
                RowX picked = new RowX(indexes.length);
                for (int i = 0; i < indexes.length; i++) {
                    picked.set(i, row.get(indexes[i]));
                }
                out.add(picked);
            }
        });
    }

    @Override
    List<RowX> compute() {
        Map<List<Object>, List<RowX>> rightGroups = group(right.rows(), indexes(right.getRowMeta(), rightKeys));
        List<RowX> unmatched = Collections.singletonList(new RowX(right.getRowMeta().getFieldCount()));
        int[] leftIndexes = indexes(left.getRowMeta(), leftKeys);
        List<RowX> out = new ArrayList<>();
        for (RowX row : left.rows()) {
            List<RowX> matches = rightGroups.get(key(row, leftIndexes));
            if (matches == null && keepUnmatched) {
                matches = unmatched;
            }
            for (RowX match : matches == null ? Collections.<RowX>emptyList() : matches) {
                RowX joined = new RowX(getRowMeta().getFieldCount());
                System.arraycopy(row.values(), 0, joined.values(), 0, row.size());
                System.arraycopy(match.values(), 0, joined.values(), row.size(), match.size());
                out.add(joined);
            }
        }
        return out;
    }
}
