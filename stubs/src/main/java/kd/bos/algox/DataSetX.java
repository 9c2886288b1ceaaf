package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.FilterExpr;
import kd.bos.algo.output.DbOutput;

/**
 * Stand-in for the host platform (kd.bos): a node of a job's plan. Declaring a node runs nothing;
 * the session's commit computes the nodes that feed its outputs, each once (the rows are kept).
 * Functions get copies of the rows, so a function changing its input cannot disturb other branches.
 */
public class DataSetX {

    final JobSession session;

    private final RowMeta rowMeta;

    private final Supplier<List<RowX>> source;

    private List<RowX> rows;

    DataSetX(JobSession session, RowMeta rowMeta, Supplier<List<RowX>> source) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.source = source;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * The rows, computed on first use.
     */
    final List<RowX> rows() {
        if (rows == null) {
            rows = compute();
        }
        return rows;
    }

    List<RowX> compute() {
        return source.get();
    }

    /**
     * A new node of this session whose rows the given code adds.
     */
    DataSetX derive(RowMeta meta, Consumer<List<RowX>> fill) {
        return new DataSetX(session, meta, () -> {
            List<RowX> out = new ArrayList<>();
            fill.accept(out);
            return out;
        });
    }

    public DataSetX map(MapFunction fn) {
        return derive(fn.getResultRowMeta(), out -> {
            for (RowX row : rows()) {
                RowX result = fn.map(row.copy());
                if (result != null) {
                    out.add(result);
                }
            }
        });
    }

    public DataSetX flatMap(FlatMapFunction fn) {
        return derive(fn.getResultRowMeta(), out -> rows().forEach(row -> fn.flatMap(row.copy(), out::add)));
    }

    /**
     * Keeps the rows matching terms like {@code f = 1 and g = 'x'}.
     */
    public DataSetX filter(String expr) {
        FilterExpr filter = new FilterExpr(expr);
        return derive(rowMeta, out -> rows().stream()
                .filter(row -> filter.test(name -> row.get(rowMeta.getFieldIndex(name))))
                .forEach(out::add));
    }

    public DataSetX filter(FilterFunction fn) {
        return derive(rowMeta, out -> rows().stream().filter(fn::test).forEach(out::add));
    }

    public CoGroupDataSetX coGroup(DataSetX right, CoGroupFunction fn) {
        return new CoGroupDataSetX(this, right, fn);
    }

    public JoinDataSetX join(DataSetX right) {
        return new JoinDataSetX(this, right, false);
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(this, right, true);
    }

    public GroupedDataSetX groupBy(String[] fields) {
        return new GroupedDataSetX(this, fields);
    }

    /**
     * Registers the sink; it is written when the session commits.
     */
    public void output(DbOutput out) {
        session.addOutput(this, out);
    }

    static int[] indexes(RowMeta meta, List<String> fields) {
        return fields.stream().mapToInt(meta::getFieldIndex).toArray();
    }

    /**
     * Copies of the rows by key, in first-seen key order.
     */
    static Map<List<Object>, List<RowX>> group(List<RowX> rows, int[] keyIndexes) {
        Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
        for (RowX row : rows) {
            groups.computeIfAbsent(key(row, keyIndexes), k -> new ArrayList<>()).add(row.copy());
        }
        return groups;
    }

    /**
     * The key values of a row; a Number without fraction becomes a Long, so Integer 5, Long 5
     * and BigDecimal 5.00 are one key.
     */
    static List<Object> key(RowX row, int[] keyIndexes) {
        List<Object> key = new ArrayList<>(keyIndexes.length);
        for (int index : keyIndexes) {
            Object value = row.get(index);
            if (value instanceof Number) {
                BigDecimal number = new BigDecimal(value.toString()).stripTrailingZeros();
                value = number.scale() <= 0 ? (Object) number.longValue() : number;
            }
            key.add(value);
        }
        return key;
    }
}
