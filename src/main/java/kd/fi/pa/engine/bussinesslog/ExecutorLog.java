/*
 * Mutable context handed through one execution. Callers set the log ids and rule context, and
 * actions write remark and prompt text back into it. Every accessor is a plain get or set with no
 * logic, so each value is whatever was last set and null until then.
 */
package kd.fi.pa.engine.bussinesslog;

import java.io.Serializable;
import java.util.Set;

/**
 * 执行器日志：一次规则/调整/冲销执行的上下文与提示信息
 */
public class ExecutorLog implements Serializable {

    private static final long serialVersionUID = 6905717620924434385L;

    private Long logId;//执行日志id

    /**
     * AdjustAction reads a non-null value as the adjust log, with logId then being the execution
     * log; when this is null, logId itself is taken as the adjust log.
     */
    private Long ruleExecutionLogId;//规则(或调整)执行日志id

    private Long businessRuleId;//业务规则id

    private Set<Long> accountIdSet;//科目id

    private String remarkInfo;//备注信息

    private String levitationMessage;//提示信息

    private String levitationCode;//提示代码，见 LevitationEnum

    /** A fresh instance per call: concurrent tasks must not share one. */
    public static ExecutorLog getInstance() {
        return new ExecutorLog();
    }

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }

    public Long getRuleExecutionLogId() {
        return ruleExecutionLogId;
    }

    public void setRuleExecutionLogId(Long ruleExecutionLogId) {
        this.ruleExecutionLogId = ruleExecutionLogId;
    }

    public Long getBusinessRuleId() {
        return businessRuleId;
    }

    public void setBusinessRuleId(Long businessRuleId) {
        this.businessRuleId = businessRuleId;
    }

    public Set<Long> getAccountIdSet() {
        return accountIdSet;
    }

    public void setAccountIdSet(Set<Long> accountIdSet) {
        this.accountIdSet = accountIdSet;
    }

    public String getRemarkInfo() {
        return remarkInfo;
    }

    public void setRemarkInfo(String remarkInfo) {
        this.remarkInfo = remarkInfo;
    }

    public String getLevitationMessage() {
        return levitationMessage;
    }

    public void setLevitationMessage(String levitationMessage) {
        this.levitationMessage = levitationMessage;
    }

    public String getLevitationCode() {
        return levitationCode;
    }

    public void setLevitationCode(String levitationCode) {
        this.levitationCode = levitationCode;
    }
}
