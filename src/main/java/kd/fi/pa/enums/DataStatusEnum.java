/*
 * Byte codes for the datastatus column, with Long and int views for filters and row values.
 */
package kd.fi.pa.enums;

/**
 * 模型数据状态 (datastatus)
 */
public enum DataStatusEnum {

    SOURCE((byte) 0),//源数据
    DERIVE((byte) 1),//推导
    OFF_DERIVE((byte) 2),//推导冲销
    ALLOCATE((byte) 3),//分摊
    OFF_ALLOCATE((byte) 4),//分摊冲销
    ADJUST((byte) 5),//调整
    OFF_ADJUST((byte) 6),//调整冲销
    WRITE_OFF((byte) 7);//核销

    private final byte code;

    DataStatusEnum(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public Long getLongCode() {
        // Widened to Long so it can be compared with Long-typed columns, e.g. WRITE_OFF gives 7L.
        return (long) code;
    }

    public int getIntCode() {
        return code;
    }

    /** null for an unknown code */
    public static DataStatusEnum getEnumByCode(byte code) {
        for (DataStatusEnum value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
