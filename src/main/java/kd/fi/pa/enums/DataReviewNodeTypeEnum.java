/*
 * Node type codes for the data-review graph, each mapped to a fixed string; getEnumByCode does a
 * linear, case-sensitive search and returns null when nothing matches.
 */
package kd.fi.pa.enums;

/**
 * 数据追溯图节点类型：普通节点，或分摊/左侧/右侧“更多”节点
 */
public enum DataReviewNodeTypeEnum {

    NODE("node"),
    MORE("more"),
    SOURCE_MORE("sourceMore"),
    TARGET_MORE("targetMore");

    private final String code;

    DataReviewNodeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** null for an unknown code */
    public static DataReviewNodeTypeEnum getEnumByCode(String code) {
        for (DataReviewNodeTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
