/*
 * One rule to run within an execution log: its type code, rule id and owning business rule, as a
 * mutable serializable bean whose fields start null.
 */
package kd.fi.pa.dto;

import java.io.Serializable;

/**
 * 执行日志分录：一条待执行的规则
 */
public class ExecutionLogEntryDTO implements Serializable {

    private static final long serialVersionUID = -2286401379355113472L;

    /**
     * Stored as a string and not checked here; a null type is left for callers to deal with.
     */
    private String ruleType;//A-推导 B-分摊 其他-验证

    private Long ruleId;

    private Long belongBusinessRuleId;//所属业务规则id

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Long getBelongBusinessRuleId() {
        return belongBusinessRuleId;
    }

    public void setBelongBusinessRuleId(Long belongBusinessRuleId) {
        this.belongBusinessRuleId = belongBusinessRuleId;
    }
}
