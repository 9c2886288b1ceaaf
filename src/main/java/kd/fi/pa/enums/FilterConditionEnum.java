/*
 * The two value conditions that restrict a dimension; lookup returns null for any other code, and
 * callers then apply no value limit.
 */
package kd.fi.pa.enums;

/**
 * 维度取值条件 (combofield / comboreceive)；其余代码不限制取值
 */
public enum FilterConditionEnum {

    IN("1"),
    NOT_IN("2");

    private final String code;

    FilterConditionEnum(String code) {
        this.code = code;
    }

    /** null for any other condition */
    public static FilterConditionEnum getFilterConditionEnum(String code) {
        for (FilterConditionEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
