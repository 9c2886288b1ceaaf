/*
 * One rule's execution record within an execution log. Every field but id is final and set by the
 * single constructor, which takes no id, so id starts null and is the only value that can be
 * assigned afterwards.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.Date;

import kd.fi.pa.common.enums.PASyncLogStatusEnum;

/**
 * 规则执行日志 (pa_ruleexeclog)
 */
public class RuleExecutionLogDTO implements Serializable {

    private static final long serialVersionUID = 5402779371253096411L;

    private Long id;

    private final Long executeLogId;//执行日志id

    private final String ruleType;

    private final Long ruleId;

    private final Long businessRuleId;

    private final PASyncLogStatusEnum status;

    private final Date executeTime;

    /**
     * Final here and set only by the constructor, unlike AdExecutionLogDTO, where detailTime has a
     * setter.
     */
    private final Long detailTime;

    public RuleExecutionLogDTO(Long executeLogId, String ruleType, Long ruleId, Long businessRuleId,
                               PASyncLogStatusEnum status, Date executeTime, Long detailTime) {
        this.executeLogId = executeLogId;
        this.ruleType = ruleType;
        this.ruleId = ruleId;
        this.businessRuleId = businessRuleId;
        this.status = status;
        this.executeTime = executeTime;
        this.detailTime = detailTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getExecuteLogId() {
        return executeLogId;
    }

    public String getRuleType() {
        return ruleType;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    public PASyncLogStatusEnum getStatus() {
        return status;
    }

    public Date getExecuteTime() {
        return executeTime;
    }

    public Long getDetailTime() {
        return detailTime;
    }
}
