package kd.bos.entity.filter;

import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform (kd.bos): turns a FilterCondition into a QFilter (its rows joined
 * with AND; null when it has none). The paths are checked against the entity when the filter is
 * used.
 */
public class FilterBuilder {

    private final FilterCondition condition;

    private QFilter qFilter;

    public FilterBuilder(EntityType type, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignored) {
        qFilter = null;
        if (condition == null || condition.getFilterRow() == null) {
            return;
        }
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            QFilter rowFilter = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            qFilter = qFilter == null ? rowFilter : qFilter.and(rowFilter);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
