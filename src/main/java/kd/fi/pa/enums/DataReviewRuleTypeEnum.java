/*
 * Maps the one-letter rule type codes stored on execution logs to enum values; there is no getter
 * for the code, so lookup only runs from code to enum.
 */
package kd.fi.pa.enums;

/**
 * 规则执行日志的规则类型 (pa_ruleexeclog.rule_type)：A-推导 B-分摊
 */
public enum DataReviewRuleTypeEnum {

    DERIVATION("A"),
    SHARE("B");

    private final String code;

    DataReviewRuleTypeEnum(String code) {
        this.code = code;
    }

    /** null for an unknown code */
    public static DataReviewRuleTypeEnum getEnumByCode(String code) {
        for (DataReviewRuleTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
