package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.function.Function;

/**
 * Stand-in for the host platform (kd.bos), not a platform API: the filter expressions of DataSet
 * and DataSetX, terms {@code <field> = <number>} or {@code <field> = '<text>'} joined by " and ".
 * A number term compares numerically with a Number cell; otherwise the cell's text must equal the
 * term's. A null cell matches nothing.
 */
public final class FilterExpr {

    private final String[] fields;

    private final String[] texts;

    private final boolean[] quoted;

    public FilterExpr(String expr) {
        String[] terms = expr.trim().split("(?i)\\s+and\\s+");
        fields = new String[terms.length];
        texts = new String[terms.length];
        quoted = new boolean[terms.length];
        for (int i = 0; i < terms.length; i++) {
            int eq = terms[i].indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("Unsupported filter: " + expr);
            }
            fields[i] = terms[i].substring(0, eq).trim();
            String value = terms[i].substring(eq + 1).trim();
            quoted[i] = value.length() >= 2 && value.startsWith("'") && value.endsWith("'");
            texts[i] = quoted[i] ? value.substring(1, value.length() - 1) : value;
        }
    }

    /**
     * Whether the row whose cells the function gives by field name matches every term.
     */
    public boolean test(Function<String, Object> cell) {
        for (int i = 0; i < fields.length; i++) {
            Object value = cell.apply(fields[i]);
            if (value == null) {
                return false;
            }
            boolean match = !quoted[i] && value instanceof Number
                    ? new BigDecimal(value.toString()).compareTo(new BigDecimal(texts[i])) == 0
                    : value.toString().equals(texts[i]);
            if (!match) {
                return false;
            }
        }
        return true;
    }
}
