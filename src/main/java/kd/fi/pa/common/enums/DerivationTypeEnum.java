/*
 * Maps derivation mode codes "A" and "B" to constants; the lookup scans the values in declaration
 * order.
 */
package kd.fi.pa.common.enums;

/**
 * 推导方式 (pa_derivationrule.derivationmode)
 */
public enum DerivationTypeEnum {

    DERIVATION_MAPPING_TABLE("A"),//映射表
    DERIVATION_MAPPING_RELATIONSHIP("B");//映射关系

    private final String type;

    DerivationTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** null for an unknown code */
    public static DerivationTypeEnum getDerivationTypeEnum(String code) {
        for (DerivationTypeEnum value : values()) {
            // Exact, case-sensitive match, so "a", null or any other code returns null and callers
            // must handle that.
            if (value.type.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
