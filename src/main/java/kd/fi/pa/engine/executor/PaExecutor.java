/*
 * Runs one analysis execution. execute stamps the ExecutorLog from getInstance with the execution
 * log id, then picks the write-off or adjustment path by mode. Write-off builds one rule and runs
 * it in a single transaction that is rolled back on any error. Adjustment handles each business id
 * on its own, with its own detail log, then saves the result entries and rethrows the last
 * failure. Either path asks a remote service to recalculate the analysis model, but only when
 * nothing was thrown.
 */
package kd.fi.pa.engine.executor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.AdExecutionLogDTO;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.dto.ExecutionResultAdjustEntryDTO;
import kd.fi.pa.engine.action.AdjustAction;
import kd.fi.pa.engine.action.IPaAction;
import kd.fi.pa.engine.action.OnceWriteOffAction;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.AdjustRule;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.service.RuleServiceFactory;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.helper.PALogHelper;

/**
 * 引擎执行类
 */
public class PaExecutor {
    public static final Log logger = LogFactory.getLog(PaExecutor.class);

    public void execute(ExecutionLogDTO executionLog) {
        logger.info("[FI-PA]Debug Execute execute begin");
        Long logId = executionLog.getId();
        // The id is set before dispatch so that the actions called below can record under this
        // run.
        ExecutorLog log = ExecutorLog.getInstance();
        log.setLogId(logId);
        ExecutionModeEnum executionMode = executionLog.getExecutionMode();
        switch (executionMode) {
            case writeOff:
                char writeOffType = executionLog.getWriteOffType();
                // Only write-off types '1' and '2' run. Any other value does nothing, not even the
                // model recalculation.
                if ('1' == writeOffType || '2' == writeOffType) {
                    onceWriteOffExecute(executionLog, log);
                }
                break;
            case adjust:
                // 调整执行
                adjustExecute(executionLog, log);
                break;
            default:
                break;
        }
        logger.info("[FI-PA]Debug Execute execute end");
    }

    /**
     * Calls the remote calculateModelLazyTask with the model id. Any exception is logged and
     * swallowed, so a failed recalculation never fails the execution.
     */
    private void calData(Long analysisModelId, String errorTips) {
        try {
            DispatchServiceHelper.invokeBizService("macc",
                    "faf", "FAFFetchDataScheduleService", "calculateModelLazyTask",
                    new Object[] {analysisModelId});
        } catch (Exception ex) {
            logger.error(String.format("%s：summary calculate error, analysisModelId：%d", errorTips, analysisModelId), ex);
        }
    }


    /**
     * 一次一销执行逻辑
     *
     * @param executionLog
     * @param log
     */
    public void onceWriteOffExecute(ExecutionLogDTO executionLog, ExecutorLog log) {
        // The handle is closed when this block ends, before calData runs, so the recalculation
        // happens outside this transaction.
        try (TXHandle h = TX.required("onceWriteOffExecute")) {
            long beginTime = System.currentTimeMillis();
            try {
                IRule rule = RuleServiceFactory.getWriteOffRuleOnce().createModel(executionLog);
                new OnceWriteOffAction().execute(rule, log);
            } catch (Exception e) {
                // Marked before rethrowing, so that closing the handle rolls the work back instead
                // of committing it.
                h.markRollback();
                logger.error("onceWriteOff execute error, data rolled back", e);
                throw new KDBizException(e, new ErrorCode("fi.pa.business.executor.onceWriteOff", e.getMessage()));
            } finally {
                // Runs on success and on failure alike, so the elapsed time is logged either way.
                long endTime = System.currentTimeMillis();
                logger.info(String.format("onceWriteOffExecute time consuming %d", endTime - beginTime));
            }
        }
        calData(executionLog.getAnalysisModel(), "onceWriteOffExecute");
    }

    public void adjustExecute(ExecutionLogDTO executionLog, ExecutorLog log) {
        long beginTime = System.currentTimeMillis();
        List<Long> businessIdList = executionLog.getBusinessIdList();
        List<ExecutionResultAdjustEntryDTO> adjustEntryDTOList = new ArrayList<>(businessIdList.size());

        // One id is made per business id and paired with it by index. With an empty list no ids
        // are made, the loop is skipped, an empty entry list is saved and the recalculation still
        // runs.
        long[] adjustLogIdArr = DB.genGlobalLongIds(businessIdList.size());
        Exception exc = null;
        for (int i = 0; i < businessIdList.size(); i++) {
            Long businessId = businessIdList.get(i);
            long adjustLogId = adjustLogIdArr[i];
            try {
                //调整日志生成
                log.setRuleExecutionLogId(adjustLogId);
                // The detail log is written as SUCCESS before the rule runs and is set to FAILURE
                // in the catch. For example, ids A, B, C with B failing end as SUCCESS, FAILURE,
                // SUCCESS.
                AdExecutionLogDTO dto = new AdExecutionLogDTO(adjustLogId, executionLog.getId(), businessId, PASyncLogStatusEnum.SUCCESS, new Date(), null, null);
                dto.setDetailTime(System.currentTimeMillis());
                PALogHelper.createAdExecutionSingleLog(dto);
                IRule adjustRule = RuleServiceFactory.getAdjustRule().createModel(businessId);
                IPaAction currentAction = createAction(adjustRule);//根据规则值生成对应的Action
                if (currentAction != null) {
                    // A rule that createAction cannot map yields null and is skipped, which leaves
                    // its detail log at SUCCESS.
                    currentAction.execute(adjustRule, log);
                }
            } catch (Exception e) {
                logger.error("adjust execute error, data rolled back", e);
                // 记录调整明细日志的结果状态为 执行失败
                PALogHelper.updateExecuteAdjustLogStatus(adjustLogId, PASyncLogStatusEnum.FAILURE.getCodeString());
                // Only the last exception is kept. Earlier ones survive only in the error log and
                // in the detail status.
                exc = e;
            } finally {
                // 明细
                adjustEntryDTOList.add(new ExecutionResultAdjustEntryDTO(businessId));
            }
        }
        long endTime = System.currentTimeMillis();
        logger.info(String.format("adjustExecute time consuming %d", endTime - beginTime));
        try {
            // 保存执行结果明细
            PALogHelper.createResultAdjustEntry(log.getLogId(), adjustEntryDTOList);
        } catch (Exception e) {
            logger.error("save result adjust entry error", e);
        }
        if (exc != null) {
            // Thrown after the entries are saved, so the results persist. The recalculation is
            // then skipped.
            throw new KDBizException(exc, new ErrorCode("fi.pa.business.executor.adjustExecute", exc.getMessage()));
        }
        calData(executionLog.getAnalysisModel(), "adjustExecute");
    }

    /**
     * 根据不同的规则创建相应的Action
     */
    private IPaAction createAction(IRule rule) {

        // Only AdjustRule has an action. Any other rule type gets null.
        if (rule instanceof AdjustRule) {
            return new AdjustAction();
        }
        return null;
    }
}
