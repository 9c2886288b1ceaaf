/*
 * Mutable bean describing one execution request: the model, organization and start period, the
 * rules to run and the write-off settings. Every field has a plain getter and setter and no
 * defaults are applied beyond Java's, so ids, needLock, lists and maps start null and writeOffType
 * starts as the zero char, which matches none of the codes noted on that field.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.pa.enums.ExecutionModeEnum;

/**
 * 执行日志 (pa_executionlog)：一次对一个模型、组织和期间的执行请求
 */
public class ExecutionLogDTO implements Serializable {

    private static final long serialVersionUID = 3718265001749630101L;

    private Long id;

    private Long analysisModel;//分析模型id

    private Long orgField;//组织id

    private Long startPeriod;//开始期间id

    /**
     * The null-means-lock rule is not applied here; getNeedLock returns null as stored.
     */
    private Boolean needLock;//null 视为加锁

    private String key;//分布式锁key

    private ExecutionModeEnum executionMode;

    private List<ExecutionLogEntryDTO> entry;//执行规则分录

    /**
     * The setters store collections by reference and getters return them as they are, so changes
     * made through either side are shared.
     */
    private Map<Long, Set<Long>> accountMap;//业务规则id -> 科目id

    private List<Long> businessIdList;//调整单id；一次冲销时为被冲销的业务规则id或调整单id

    /**
     * A char, so compare with '0', '1' or '2', not the strings; being primitive it is never null.
     */
    private char writeOffType;//0-累计冲销 1-规则一次冲销 2-调整单一次冲销

    /**
     * Not cleared or checked against writeOffType here; it holds whatever was last set.
     */
    private Long writeOffLogId;//一次冲销：被冲销结果所属的原执行日志id

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAnalysisModel() {
        return analysisModel;
    }

    public void setAnalysisModel(Long analysisModel) {
        this.analysisModel = analysisModel;
    }

    public Long getOrgField() {
        return orgField;
    }

    public void setOrgField(Long orgField) {
        this.orgField = orgField;
    }

    public Long getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(Long startPeriod) {
        this.startPeriod = startPeriod;
    }

    public Boolean getNeedLock() {
        return needLock;
    }

    public void setNeedLock(Boolean needLock) {
        this.needLock = needLock;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ExecutionModeEnum getExecutionMode() {
        return executionMode;
    }

    public void setExecutionMode(ExecutionModeEnum executionMode) {
        this.executionMode = executionMode;
    }

    public List<ExecutionLogEntryDTO> getEntry() {
        return entry;
    }

    public void setEntry(List<ExecutionLogEntryDTO> entry) {
        this.entry = entry;
    }

    public Map<Long, Set<Long>> getAccountMap() {
        return accountMap;
    }

    public void setAccountMap(Map<Long, Set<Long>> accountMap) {
        this.accountMap = accountMap;
    }

    public List<Long> getBusinessIdList() {
        return businessIdList;
    }

    public void setBusinessIdList(List<Long> businessIdList) {
        this.businessIdList = businessIdList;
    }

    public char getWriteOffType() {
        return writeOffType;
    }

    public void setWriteOffType(char writeOffType) {
        this.writeOffType = writeOffType;
    }

    public Long getWriteOffLogId() {
        return writeOffLogId;
    }

    public void setWriteOffLogId(Long writeOffLogId) {
        this.writeOffLogId = writeOffLogId;
    }
}
