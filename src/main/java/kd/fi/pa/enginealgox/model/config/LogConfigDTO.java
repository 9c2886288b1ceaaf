/*
 * Collects the execution parameters of a log run into a name-to-value map. The constructor loads
 * org, period and date range through PALogHelper for the given log id. parseExecutorLog can later
 * add the account id set from an ExecutorLog. Calls must follow that order, because
 * parseExecutorLog writes into the map the constructor built.
 */
package kd.fi.pa.enginealgox.model.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.pa.dto.BusinessExecutionParamDTO;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.helper.PALogHelper;

/**
 * 配置DTO - 日志配置信息
 */
public class LogConfigDTO extends AbstractConfigDTO{

    private static final long serialVersionUID = -4007542888924318414L;
    /**
     * 日志ID
     */
    private final Long logId;

    // # 参数Map 及 执行器日志 配置信息

    /**
     * 执行传入的参数，
     * key: 参数名，value: 参数值
     */
    private Map<String,Object> paramMap = null;

    /**
     * 执行器日志信息
     */
    private ExecutorLog executorLog = null;

    public LogConfigDTO(Long logId){
        this.logId = logId;
        // A null logId skips loading, leaving paramMap null.
        if(logId!=null){
            this.initConfig();
        }
    }

    @Override
    public final void initConfig(){
        this.initLogBasic();
    }

    /**
     * 初始化 日志基础信息
     */
    private void initLogBasic(){
        BusinessExecutionParamDTO executionLogConditionDTO = PALogHelper.getExecutionLogCondition(this.logId);

        // The four keys take their values straight from the loaded condition DTO, and HashMap
        // accepts them even when a value is null.
        Map<String,Object> map = new HashMap<>(4);
        map.put("org_field", executionLogConditionDTO.getOrg());
        map.put("period", executionLogConditionDTO.getPeriod());
        map.put("range_startdate", executionLogConditionDTO.getStartDate());
        map.put("range_enddate", executionLogConditionDTO.getEndDate());

        this.paramMap = map;
    }

    /**
     * 解析 执行器日志（继续完善配置参数信息）
     */
    public void parseExecutorLog(ExecutorLog executorLog){
        // The log is stored even when null; only a non-null log adds the account entry, replacing
        // any earlier one. This requires paramMap to be set, either through a non-null logId or
        // through setParamMap.
        this.executorLog = executorLog;
        if(executorLog!=null){
            Set<Long> accountIdSet = executorLog.getAccountIdSet();
            this.paramMap.put("account",accountIdSet);
        }
    }

    // # getter & setter

    public Long getLogId() {
        return logId;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    /**
     * Replaces the whole map, so a later parseExecutorLog writes into the new one.
     */
    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public ExecutorLog getExecutorLog() {
        return executorLog;
    }

    public void setExecutorLog(ExecutorLog executorLog) {
        this.executorLog = executorLog;
    }

    @Override
    public String toString() {
        return "LogConfigDTO{" +
                "logId=" + logId +
                ", paramMap=" + paramMap +
                ", executorLog=" + executorLog +
                '}';
    }
}
