/*
 * Situation type codes; only ACTUAL is defined, stored directly as a long.
 */
package kd.fi.pa.enums;

/**
 * 情景类型 (situationtype)
 */
public enum PASituationTypeEnum {

    ACTUAL(1L);//实际

    private final long code;

    PASituationTypeEnum(long code) {
        this.code = code;
    }

    public Long getLongCode() {
        return code;
    }
}
