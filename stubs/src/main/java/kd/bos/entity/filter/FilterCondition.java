package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform (kd.bos): a saved filter in the stand-in's own plain JSON, rows
 * joined with AND:
 * {"filterRow":[{"fieldName":"number","compareType":"in","value":["1001","1002"]}]}.
 * fieldName is a property path of the entity, compareType a QFilter operator, value a scalar or an
 * array.
 */
public class FilterCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<FilterRow> filterRow = new ArrayList<>();

    public List<FilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<FilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    /**
     * One condition.
     */
    public static class FilterRow implements Serializable {

        private static final long serialVersionUID = 1L;

        private String fieldName;

        private String compareType;

        private Object value;

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
