/*
 * Business type codes for data-review nodes, one pair for summary and detail per kind of
 * processing; lookup goes by code string.
 */
package kd.fi.pa.enums;

/**
 * 数据追溯节点业务类型：普通、推导、分摊，各分汇总与明细
 */
public enum DataReviewBusinessTypeEnum {

    SUMMARY("summary"),
    DETAIL("detail"),
    DERIVATION_SUMMARY("derivationSummary"),
    DERIVATION_DETAIL("derivationDetail"),
    SHARE_SUMMARY("shareSummary"),
    SHARE_DETAIL("shareDetail");

    private final String code;

    DataReviewBusinessTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** null for an unknown code */
    public static DataReviewBusinessTypeEnum getEnumByCode(String code) {
        // The match is case-sensitive. A null code matches nothing and returns null, because
        // equals(null) is false.
        for (DataReviewBusinessTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
