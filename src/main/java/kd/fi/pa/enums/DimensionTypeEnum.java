package kd.fi.pa.enums;

/**
 * 维度类型 (dimensiontype)
 */
public enum DimensionTypeEnum {

    DATABASE("1"),//基础资料
    ASSISTANTDATA("2"),//辅助资料
    OTHER("3"),//其他
    DATE("4"),//日期
    DENUMS("5");//枚举

    private final String code;

    DimensionTypeEnum(String code) {
        this.code = code;
    }

    /** null for an unknown code */
    public static DimensionTypeEnum getEnum(String code) {
        for (DimensionTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
