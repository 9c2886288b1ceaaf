package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the host platform (kd.bos): a condition on a property path ("id", "group.number",
 * "stepentry.cardsharemodel.id") with "=", "!=", "<>", ">", ">=", "<", "<=", "in" or
 * "not in". and/or change this filter and return it: each joins everything so far with the other
 * filter as one group, so a.or(b).and(c) is ((a OR b) AND c). A null value with "=" / "!=" means
 * IS NULL / IS NOT NULL.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        // A copy: the caller's collection may change later or not be serializable (a keySet).
        this.value = value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value;
    }

    public QFilter and(QFilter other) {
        return nest("AND", other);
    }

    public QFilter and(String property, String cp, Object value) {
        return nest("AND", new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        return nest("OR", other);
    }

    public QFilter or(String property, String cp, Object value) {
        return nest("OR", new QFilter(property, cp, value));
    }

    private QFilter nest(String op, QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest(op, other));
        }
        return this;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.op, nest.filter.copy()));
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The filters joined to this one, in order.
     */
    public List<QFilterNest> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        Object shown = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
        String text = property + " " + cp + " " + (value instanceof String ? "'" + value + "'" : shown);
        for (QFilterNest nest : nests) {
            text = "(" + text + " " + nest.op + " " + nest.filter + ")";
        }
        return text;
    }

    /**
     * A filter joined with AND or OR.
     */
    public static final class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;

        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
