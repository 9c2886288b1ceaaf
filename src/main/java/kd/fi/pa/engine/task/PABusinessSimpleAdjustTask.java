/*
 * Runs one simple adjustment rule as a single work task: it builds the rule from adjustId,
 * executes an AdjustAction with an ExecutorLog tied to the adjustment log id, and turns that log
 * into a BusinessTaskResult. Exceptions are caught, reported through onException and returned as a
 * failed result, so doTaskJob does not rethrow them. Each stage change writes the adjustment log
 * status under TX.notSupported.
 */
package kd.fi.pa.engine.task;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.engine.action.AdjustAction;
import kd.fi.pa.engine.action.IPaAction;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.service.RuleServiceFactory;
import kd.fi.pa.helper.PALogHelper;

/**
 *功能： 多维模型简单调整规则 直接出入
 */
public class PABusinessSimpleAdjustTask extends IDataAbstractWorkTask<BusinessTaskResult> {

    private static final Log logger = LogFactory.getLog(PABusinessSimpleAdjustTask.class);

    /**
     * 执行调整规则日志ID
     */
    protected Long executeAdLogId;

    /**
     * 调整规则
     */
    protected Long adjustId;

    /**
     * 执行日志ID
     */
    protected Long executeLogId;

    public PABusinessSimpleAdjustTask(Object taskKey, Long executeAdLogId, Long adjustId, Long executeLogId) {
        super(taskKey);
        this.executeAdLogId = executeAdLogId;
        this.adjustId = adjustId;
        this.executeLogId = executeLogId;
    }

    @Override
    protected BusinessTaskResult doTaskJob() {
        logger.info("[FI-PA]TaskExecute PABusinessSimpleAdjustTask doTaskJob begin");
        //获取日志实体
        ExecutorLog executorLog = this.getExecutorLog();

        try {
            //获取模型
            IRule adjustRule = RuleServiceFactory.getAdjustRule().createModel(this.adjustId);
            //构建调增调整
            IPaAction action = new AdjustAction();
            //执行调整
            action.execute(adjustRule, executorLog);
            //返回结果
            this.taskResult = BusinessTaskResult.succeed(executorLog);
        } catch (Exception e) {
            onException(e);
            // A matching business exception keeps its message; any other exception gives the
            // generic error text.
            this.taskResult = BusinessTaskResult.failed(e);
        }
        logger.info("[FI-PA]TaskExecute PABusinessSimpleAdjustTask doTaskJob end");
        return this.taskResult;
    }

    @Override
    protected void updateTaskStageCode(int newStageCode) {
        super.updateTaskStageCode(newStageCode);
        // TX.notSupported is the propagation mode that keeps these status writes out of any
        // surrounding transaction, so a rollback by the running group does not undo them.
        try(TXHandle h = TX.notSupported("updateExecuteRuleLogStatus")) {
            switch (newStageCode) {
                case 2:
                    //更新执行日志状态和执行时间
                    PALogHelper.updateExecuteAdjustLogStatus(executeAdLogId, PASyncLogStatusEnum.PROCESSING.getCodeString(), System.currentTimeMillis());
                    break;
                case -9:
                case 10:
                    //更新执行日志失败状态
                    PALogHelper.updateExecuteAdjustLogStatus(executeAdLogId, PASyncLogStatusEnum.FAILURE.getCodeString());
                    break;
                case 9:
                    //更新执行日志成功状态
                    PALogHelper.updateExecuteAdjustLogStatus(executeAdLogId, this.taskResult.getLogStatus());
                    break;
                default:
                    break;
            }
        }
    }

    protected boolean onException(Throwable exception) {
        if (logger.isErrorEnabled()) {
            logger.error(String.format("[FI-PA]TaskExecute Error PABusinessSimpleAdjustTask Msg=%s", exception.getMessage()), exception);
        }
        // Without a listener the error counts as handled and true is returned.
        return this.exceptionListener == null || this.exceptionListener.onError(exception);
    }

    private ExecutorLog getExecutorLog(){
        ExecutorLog executorLog = ExecutorLog.getInstance();
        executorLog.setLogId(this.executeAdLogId);
        return executorLog;
    }

}
