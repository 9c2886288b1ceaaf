/*
 * Execution log statuses stored as string codes "0" to "3"; getCodeString gives the code to
 * compare with a stored status.
 */
package kd.fi.pa.common.enums;

/**
 * 执行日志状态
 */
public enum PASyncLogStatusEnum {

    NEW("0"),//新建
    PROCESSING("1"),//执行中
    SUCCESS("2"),//成功
    FAILURE("3");//失败

    private final String code;

    PASyncLogStatusEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
