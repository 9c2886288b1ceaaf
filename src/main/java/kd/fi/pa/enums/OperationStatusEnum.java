/*
 * Integer codes for operationstatus, USED 1 and UNUSED 0, with Long and int views for row values.
 */
package kd.fi.pa.enums;

/**
 * 明细汇总状态 (operationstatus)：已汇总 / 未汇总
 */
public enum OperationStatusEnum {

    USED(1),
    UNUSED(0);

    private final int code;

    OperationStatusEnum(int code) {
        this.code = code;
    }

    public Long getLongCode() {
        return (long) code;
    }

    public int getIntCode() {
        return code;
    }
}
