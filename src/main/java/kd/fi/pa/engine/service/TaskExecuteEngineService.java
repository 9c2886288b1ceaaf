/*
 * Builds task trees for asynchronous execution, submits them to IDataWorkTaskManager, and returns
 * the submitted root's task key. Both work overloads first persist the execution logs in one batch
 * and throw PABusinessException if that fails, so nothing is submitted. Each DTO becomes one
 * sequence group carrying its lock key and lock flag, filled with child tasks chosen by execution
 * mode. In execute mode, rule logs are saved and one rule task is built per entry. In adjust mode,
 * adjust logs are saved and one task is built per business id. WriteOff mode gets a single off
 * task, and any other mode leaves the group empty. The collection overload places all groups under
 * one manage group.
 */
package kd.fi.pa.engine.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.AdExecutionLogDTO;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.dto.ExecutionLogEntryDTO;
import kd.fi.pa.dto.RuleExecutionLogDTO;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.task.BusinessTaskResult;
import kd.fi.pa.engine.task.IDataAbstractWorkTask;
import kd.fi.pa.engine.task.IDataWorkTaskManager;
import kd.fi.pa.engine.task.PABusinessManageSequenceTaskGroup;
import kd.fi.pa.engine.task.PABusinessSequenceTaskGroup;
import kd.fi.pa.engine.task.PABusinessSimpleAdjustTask;
import kd.fi.pa.engine.task.PABusinessSimpleOffTask;
import kd.fi.pa.engine.task.PABusinessSimpleRuleTask;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.helper.PALogHelper;

public class TaskExecuteEngineService extends AbstractEngineService {

    private static final Log logger = LogFactory.getLog(TaskExecuteEngineService.class);

    /**
     * 提交任务，开始执行
     *
     * @return taskKey
     */
    public String work(Collection<ExecutionLogDTO> executionLogDTOList) {

        // 任务管理器
        IDataWorkTaskManager dataWorkTaskManager = IDataWorkTaskManager.getInstance();

        // 执行日志保存，并确定主键
        PALogHelper.genExecutionLogId(executionLogDTOList);
        // A null result aborts before any task exists, so no partial submission happens.
        Object[] executionLogArr = PALogHelper.createExecutionLog(executionLogDTOList);
        if (executionLogArr == null) {
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA]TaskExecute ExecutionLogArr empty error");
            }
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "executionLogArr empty error");
        }
        // 创建总体任务
        PABusinessManageSequenceTaskGroup businessManageTask = createBusinessManageTask();
        // Sub-groups are added in the collection's iteration order, one per DTO.
        for (ExecutionLogDTO paExecutionLogDTO : executionLogDTOList) {
            // 创建子任务
            PABusinessSequenceTaskGroup businessTask = createBusinessTask(paExecutionLogDTO);
            businessManageTask.addSubTask(businessTask);
        }

        // 提交任务，开始执行
        dataWorkTaskManager.submit(businessManageTask);

        return businessManageTask.getTaskKey().toString();
    }

    /**
     * 提交单个任务执行
     *
     * @return taskKey
     */
    public String work(ExecutionLogDTO executionLogDTO) {

        // 任务管理器
        IDataWorkTaskManager dataWorkTaskManager = IDataWorkTaskManager.getInstance();

        // 执行日志保存，并确定主键
        List<ExecutionLogDTO> executionLogDTOList = Collections.singletonList(executionLogDTO);
        PALogHelper.genExecutionLogId(executionLogDTOList);
        Object[] executionLogArr = PALogHelper.createExecutionLog(executionLogDTOList);
        if (executionLogArr == null) {
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA]TaskExecute ExecutionLogArr empty error");
            }
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "executionLogArr empty error");
        }

        // 创建子任务
        PABusinessSequenceTaskGroup businessTask = createBusinessTask(executionLogDTO);

        // 提交任务，开始执行
        dataWorkTaskManager.submit(businessTask);

        return businessTask.getTaskKey().toString();
    }

    /**
     * 创建总体管理任务
     *
     * @return PABusinessManageSequenceTaskGroup
     */
    private PABusinessManageSequenceTaskGroup createBusinessManageTask() {
        String taskKey = "Manage_" + System.currentTimeMillis();
        return new PABusinessManageSequenceTaskGroup(taskKey, null);
    }

    /**
     * 创建业务任务，即在执行规则步骤
     *
     * @return PABusinessSequenceTaskGroup
     */
    private PABusinessSequenceTaskGroup createBusinessTask(ExecutionLogDTO executionLogDTO) {
        // 创建具体执行规则的任务组
        String taskKey = "Business_" + System.currentTimeMillis();
        String dLockKey = executionLogDTO.getKey();
        boolean needLock = executionLogDTO.getNeedLock() == null ? true : executionLogDTO.getNeedLock();
        PABusinessSequenceTaskGroup groupTask = new PABusinessSequenceTaskGroup(taskKey,
                null,
                dLockKey,
                needLock,
                executionLogDTO);

        // 创建具体规则任务
        List<IDataAbstractWorkTask<BusinessTaskResult>> paSimpleRuleWorkTasks = batchCreateSimpleTask(executionLogDTO);
        for (IDataAbstractWorkTask<BusinessTaskResult> simpleTask : paSimpleRuleWorkTasks) {
            groupTask.addSubTask(simpleTask);
        }

        return groupTask;
    }

    /**
     * 创建执行模式任务
     */
    private List<IDataAbstractWorkTask<BusinessTaskResult>> batchCreateSimpleTask(ExecutionLogDTO executionLogDTO) {
        // 执行模式判断：执行、关账、反关账
        ExecutionModeEnum executionMode = executionLogDTO.getExecutionMode();
        switch (executionMode) {
            case execute:
                return batchCreateSimpleRuleTask(executionLogDTO);
            case adjust:
                return batchCreateSimpleAdjustTask(executionLogDTO);
            case writeOff:
                return batchCreateSimpleOffTask(executionLogDTO);
            default:
                // Any unlisted mode yields an empty list, so the group is created with no
                // children.
                return new ArrayList<>();
        }
    }

    /**
     * 执行——创建规则执行任务
     */
    private List<IDataAbstractWorkTask<BusinessTaskResult>> batchCreateSimpleRuleTask(ExecutionLogDTO executionLogDTO) {

        Long executeLogId = executionLogDTO.getId();
        List<ExecutionLogEntryDTO> entryDTOList = executionLogDTO.getEntry();

        // The entry list must be non-null; an empty list saves an empty batch and yields no tasks.
        List<RuleExecutionLogDTO> executionRuleLogList = new ArrayList<>(entryDTOList.size());
        for (ExecutionLogEntryDTO entryDto : entryDTOList) {
            // 规则执行日志
            Date executeTime = new Date();//执行时间
            Long detailTime = System.currentTimeMillis();
            String ruleType = entryDto.getRuleType();
            Long ruleId = entryDto.getRuleId();
            Long businessRuleId = entryDto.getBelongBusinessRuleId();//业务规则id

            RuleExecutionLogDTO ruleExecutionLogDTO = new RuleExecutionLogDTO(executeLogId,
                    ruleType,
                    ruleId,
                    businessRuleId,
                    PASyncLogStatusEnum.NEW,
                    executeTime,
                    detailTime);
            executionRuleLogList.add(ruleExecutionLogDTO);
        }
        // 保存规则执行日志
        PALogHelper.genExecutionRuleLogId(executionRuleLogList);
        Object[] executionRuleLogArr = PALogHelper.createRuleExecutionLog(executionRuleLogList);
        if (executionRuleLogArr == null) {
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA]TaskExecute ExecutionRuleLogArr empty error");
            }
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "executionRuleLogArr empty error");
        }

        //规则账户映射
        Map<Long, Set<Long>> accountMap = executionLogDTO.getAccountMap();
        //创建规则执行任务
        List<IDataAbstractWorkTask<BusinessTaskResult>> taskList = new ArrayList<>(executionRuleLogList.size());
        for (RuleExecutionLogDTO executionRuleLog : executionRuleLogList) {
            String taskKey = "Rule_" + System.currentTimeMillis();
            Long executionRuleLogId = executionRuleLog.getId();
            Long ruleId = executionRuleLog.getRuleId();
            String ruleType = executionRuleLog.getRuleType();
            Long businessRuleId = executionRuleLog.getBusinessRuleId();
            // Accounts are looked up by business rule id, not rule id. A business rule absent from
            // the map passes null account ids to the task, and accountMap itself must be non-null.
            Set<Long> accountIds = accountMap.get(businessRuleId);
            PABusinessSimpleRuleTask simpleTask = new PABusinessSimpleRuleTask(taskKey, executeLogId, executionRuleLogId, ruleId, ruleType, businessRuleId, accountIds);
            taskList.add(simpleTask);
        }
        return taskList;
    }

    /**
     * 反关账
     */
    private List<IDataAbstractWorkTask<BusinessTaskResult>> batchCreateSimpleAdjustTask(ExecutionLogDTO executionLogDTO) {

        Long executeLogId = executionLogDTO.getId();
        List<Long> businessIdList = executionLogDTO.getBusinessIdList();

        List<AdExecutionLogDTO> executionAdjustLogList = new ArrayList<>(businessIdList.size());
        for (Long businessId : businessIdList) {
            AdExecutionLogDTO adExecutionLogDTO = new AdExecutionLogDTO(executeLogId,
                    businessId,
                    PASyncLogStatusEnum.NEW,
                    new Date(),
                    null,
                    null);
            adExecutionLogDTO.setDetailTime(System.currentTimeMillis());
            executionAdjustLogList.add(adExecutionLogDTO);
        }

        // 保存反关账执行日志
        PALogHelper.genExecutionAdjustLogId(executionAdjustLogList);
        // A null save result aborts before any adjust task is built.
        Object[] executionAdjustLogArr = PALogHelper.createAdjustExecutionLog(executionAdjustLogList);
        if (executionAdjustLogArr == null) {
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA]TaskExecute ExecutionAdjustLogArr empty error");
            }
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "executionAdjustLogArr empty error");
        }

        // 创建调整任务
        List<IDataAbstractWorkTask<BusinessTaskResult>> taskList = new ArrayList<>(executionAdjustLogList.size());
        for (AdExecutionLogDTO executionAdjustLog : executionAdjustLogList) {
            String taskKey = "Adjust_" + System.currentTimeMillis();
            Long adjustLogId = executionAdjustLog.getId();
            Long adjustPk = executionAdjustLog.getAdjustPk();
            PABusinessSimpleAdjustTask simpleTask = new PABusinessSimpleAdjustTask(taskKey,
                    adjustLogId,
                    adjustPk,
                    executeLogId);
            taskList.add(simpleTask);
        }
        return taskList;
    }

    /**
     * 关账
     */
    private List<IDataAbstractWorkTask<BusinessTaskResult>> batchCreateSimpleOffTask(ExecutionLogDTO executionLogDTO) {

        String taskKey = "Off_" + System.currentTimeMillis();
        PABusinessSimpleOffTask simpleTask = new PABusinessSimpleOffTask(taskKey, executionLogDTO);

        return Collections.singletonList(simpleTask);
    }
}
