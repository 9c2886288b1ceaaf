/*
 * Integer codes for collectstatus, COLLECT 1 and DETAIL 0, with Long and int views for row values.
 */
package kd.fi.pa.enums;

/**
 * 汇总标识 (collectstatus)：汇总行 / 明细行
 */
public enum PACollectStatusEnum {

    COLLECT(1),
    DETAIL(0);

    private final int code;

    PACollectStatusEnum(int code) {
        this.code = code;
    }

    public Long getLongCode() {
        return (long) code;
    }

    public int getIntCode() {
        return code;
    }
}
