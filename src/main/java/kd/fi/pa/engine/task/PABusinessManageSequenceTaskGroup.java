/*
 * Runs a master group whose sub tasks are submitted to IDataWorkTaskManager, and keeps a task
 * statistics record across the run. Statistics are initialized before the base class sets up the
 * branches, bumped once per submitted sub task, then bumped again per returned result according to
 * its code. After every result the group result is replaced by the BusinessTaskResultProcessor's
 * manage result. Stage changes to -9 or 10 close the statistics as errors and 9 closes them with
 * the current result's message, while continueOnSubTaskError keeps the group going after sub task
 * errors.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;
import java.util.concurrent.Future;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.model.impl.ThreeValueTuple;

public class PABusinessManageSequenceTaskGroup extends AbstractBusinessSequenceTaskGroup {

    private static final Log logger = LogFactory.getLog(PABusinessManageSequenceTaskGroup.class);

    public PABusinessManageSequenceTaskGroup(Serializable taskKey, Serializable version) {
        super(taskKey, version, new BusinessTaskResultProcessor());
        // onTaskError only records the throwable on the group and reports true.
        this.exceptionListener = this::onTaskError;
        this.continueOnSubTaskError = true;
    }

    /**
     * Statistics must exist before the base setup, since processSubTask and processTaskResult
     * update them for every branch.
     */
    @Override
    public void initializeTaskJob() {
        //初始化任务统计
        initTaskStatistics();
        //初始化master-分支任务
        super.initializeTaskJob();
    }

    @Override
    protected BusinessTaskResult doTaskJob() {
        logger.info(String.format("[FI-PA]TaskExecute PABusinessManageSequenceTaskGroup doTaskJob begin groupTask:%s", this));
        try {
            //执行master-分支任务
            this.taskResult = super.doTaskJob();
        } catch (Exception e) {
            // The failed result is stored before rethrowing so that a stale success result is
            // never left on the group when the base run throws.
            this.taskResult = BusinessTaskResult.failed(e);
            throw e;
        }
        logger.info(String.format("[FI-PA]TaskExecute PABusinessManageSequenceTaskGroup doTaskJob end groupTask:%s", this));
        return this.taskResult;
    }

    @Override
    protected void executeSubTask(int taskIndex, ThreeValueTuple<IDataWorkTask<BusinessTaskResult>, Boolean, Boolean> workTaskInfo) {
        logger.info(String.format("[FI-PA]TaskExecute PABusinessManageSequenceTaskGroup executeSubTask begin taskIndex:%s subTaskInfo:%s", taskIndex, workTaskInfo));
        //提交并执行分支任务
        super.executeSubTask(taskIndex, workTaskInfo);
        logger.info(String.format("[FI-PA]TaskExecute PABusinessManageSequenceTaskGroup executeSubTask end taskIndex:%s subTaskInfo:%s", taskIndex, workTaskInfo));
    }

    @Override
    protected Future<BusinessTaskResult> processSubTask(IDataWorkTask<BusinessTaskResult> subWorkTask) {
        //更新任务统计 累加子任务数量
        updateTaskStatistics(1,0,0,0);
        // Counts the sub task as started before it is handed to the manager; the Future goes back
        // to the caller.
        return IDataWorkTaskManager.getInstance().submit(subWorkTask, false);
    }

    @Override
    protected BusinessTaskResult processTaskResult(int taskIndex, IDataWorkTask<BusinessTaskResult> task, Object currentTaskResult) {
        //处理任务结果
        super.processTaskResult(taskIndex, task, currentTaskResult);
        //分支任务执行结果统计
        if(currentTaskResult != null){
            BusinessTaskResult businessTaskResult = (BusinessTaskResult) currentTaskResult;
            //获取任务状态
            Long code = businessTaskResult.getCode();
            if(code == BusinessTaskResult.FAIL_CODE){
                updateTaskStatistics(0,0,0,1);
            }else if(code == BusinessTaskResult.SUCCESS_TIPS_CODE){
                updateTaskStatistics(0,0,1,0);
            }else{
                updateTaskStatistics(0,1,0,0);
            }
        }
        //合并master和分支任务结果返回
        BusinessTaskResultProcessor processTaskResultFunc = (BusinessTaskResultProcessor) this.processTaskResultFunc;
        // Read after every branch result, so the group result always reflects the processor state
        // after the latest branch.
        this.taskResult = processTaskResultFunc.getManageResult();
        return this.taskResult;
    }

    @Override
    protected void updateTaskStageCode(int newStageCode) {
        super.updateTaskStageCode(newStageCode);
        switch (newStageCode) {
            case -9:
            case 10:
                //更新任务统计的失败、更新执行日志、数据库事务
                errorTaskStatistics(BusinessTaskResult.getErrorMsg());
                break;
            case 9:
                //更新任务统计成功、更新执行日志、数据库事务
                endTaskStatistics(this.taskResult.getMsg());
                break;
            default:
                break;
        }
    }

    protected boolean onException(Throwable exception) {
        if (logger.isErrorEnabled()) {
            logger.error(String.format("[FI-PA]TaskExecute Error PABusinessManageSequenceTaskGroup Msg=%s", exception.getMessage()), exception);
        }
        // With the listener set in the constructor this stores the exception and returns true.
        return this.exceptionListener.onError(exception);
    }

    protected boolean onTaskError(Throwable exception) {
        this.exception = exception;
        return true;
    }

}
