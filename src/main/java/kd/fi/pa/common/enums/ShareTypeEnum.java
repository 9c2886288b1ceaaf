/*
 * Maps share rule codes "1" to "3" to constants through a linear scan.
 */
package kd.fi.pa.common.enums;

/**
 * 分摊方式 (pa_sharerulenew.receiverule)
 */
public enum ShareTypeEnum {

    SHARE_FIXED("1"),//固定比率
    SHARE_SUBJECT("2"),//按科目金额比例
    SHARE_FACTOR("3");//按分摊因子

    private final String type;

    ShareTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** null for an unknown code */
    public static ShareTypeEnum getShareTypeEnum(String code) {
        for (ShareTypeEnum value : values()) {
            if (value.type.equals(code)) {
                // Exact string match: null, " 1" or any unknown code returns null, which callers
                // must check.
                return value;
            }
        }
        return null;
    }
}
