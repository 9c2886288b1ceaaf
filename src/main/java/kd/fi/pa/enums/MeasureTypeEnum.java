/*
 * Measure type codes; only the code getter is offered, with no lookup.
 */
package kd.fi.pa.enums;

/**
 * 度量类型 (measuretype)
 */
public enum MeasureTypeEnum {

    ORDINARY("1"),//普通
    CALCULATION("2");//计算

    private final String code;

    MeasureTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
