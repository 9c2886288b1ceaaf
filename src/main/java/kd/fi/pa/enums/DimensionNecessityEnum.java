/*
 * Codes for the three mandatory model dimensions; getEnum returns null for every other code, and
 * callers use that null to treat a dimension as ordinary.
 */
package kd.fi.pa.enums;

/**
 * 模型必选维度 (necessity_dim)；其余代码为普通维度
 */
public enum DimensionNecessityEnum {

    ORG("1"),//组织
    ACCOUNT("2"),//科目
    PERIOD("3");//期间

    private final String code;

    DimensionNecessityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** null for an ordinary dimension */
    public static DimensionNecessityEnum getEnum(String code) {
        for (DimensionNecessityEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
