/*
 * Sequential task group: call() runs doTaskJob, which runs the added sub tasks one by one on the
 * calling thread in the order they were added. Each sub task's result is passed to the injected
 * processor along with its index. When a sub task throws, the exception goes to onException, and
 * unless continueOnSubTaskError is set the terminated flag stops the loop. After the loop the
 * group's own result is a failure when the exception field is set, or a success when nothing set a
 * result. The statistics counters change only through the protected helpers and appear only in log
 * lines.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.model.impl.ThreeValueTuple;

/**
 * Runs its sub tasks in order and hands each result to the processor. A failed sub task ends the
 * run unless continueOnSubTaskError is set.
 */
public abstract class AbstractBusinessSequenceTaskGroup extends IDataAbstractWorkTask<BusinessTaskResult> {

    private static final Log logger = LogFactory.getLog(AbstractBusinessSequenceTaskGroup.class);

    /**
     * Receives every sub task result that reaches processTaskResult, together with its position in
     * the sequence.
     */
    protected final IDataWorkTaskResultProcessor<BusinessTaskResult> processTaskResultFunc;

    /**
     * 子任务失败后是否继续执行后续子任务
     */
    protected boolean continueOnSubTaskError = false;

    // No caller reads the two flags of the tuple, so they stay null.
    private final List<ThreeValueTuple<IDataWorkTask<BusinessTaskResult>, Boolean, Boolean>> subTasks = new ArrayList<>();

    /**
     * Checked before each sub task and set only by terminateOnError.
     */
    private boolean terminated;

    //任务统计
    private int subTaskCount;
    /**
     * The counters change only through initTaskStatistics and updateTaskStatistics and are read
     * only by statistics().
     */
    private int successCount;
    private int successTipsCount;
    private int failCount;

    /**
     * @param version not read by any caller
     */
    public AbstractBusinessSequenceTaskGroup(Serializable taskKey, Serializable version, IDataWorkTaskResultProcessor<BusinessTaskResult> processTaskResultFunc) {
        // version is not stored.
        super(taskKey);
        this.processTaskResultFunc = processTaskResultFunc;
    }

    public void addSubTask(IDataWorkTask<BusinessTaskResult> subTask) {
        subTasks.add(new ThreeValueTuple<>(subTask, null, null));
    }

    @Override
    protected BusinessTaskResult doTaskJob() {
        // Example: with three sub tasks where the second throws and continueOnSubTaskError is
        // false, the first result is processed, the second goes to onSubTaskError and the third
        // never runs.
        for (int i = 0; i < subTasks.size() && !terminated; i++) {
            executeSubTask(i, subTasks.get(i));
        }
        // A set exception field turns the result into a failure whatever the processor or
        // subclasses put in taskResult.
        if (exception != null) {
            // A sub task that threw never reached the processor, so the merged result misses it.
            taskResult = BusinessTaskResult.failed(exception);
        } else if (taskResult == null) {
            // No sub task, or none reported a result.
            taskResult = BusinessTaskResult.succeed();
        }
        return taskResult;
    }

    protected void executeSubTask(int taskIndex, ThreeValueTuple<IDataWorkTask<BusinessTaskResult>, Boolean, Boolean> workTaskInfo) {
        IDataWorkTask<BusinessTaskResult> subWorkTask = workTaskInfo.getKey();
        try {
            Future<BusinessTaskResult> future = processSubTask(subWorkTask);
            // get() does not block, because processSubTask has already run the task to completion.
            processTaskResult(taskIndex, subWorkTask, future.get());
        } catch (Exception e) {
            // A sub task's exception comes back wrapped in ExecutionException and is unwrapped
            // here, so listeners see the original. Exceptions thrown by the processor or by the
            // cast in processTaskResult land here as well and are handled like a sub task failure.
            onSubTaskError(e instanceof ExecutionException ? e.getCause() : e);
            if (!continueOnSubTaskError) {
                terminateOnError();
            }
        }
    }

    /**
     * Runs the sub task in the calling thread; the returned Future is already done.
     */
    protected Future<BusinessTaskResult> processSubTask(IDataWorkTask<BusinessTaskResult> subWorkTask) {
        // FutureTask catches whatever call() throws instead of letting it escape; get() then
        // rethrows it as an ExecutionException. A sub task with throwException false returns its
        // taskResult instead, and counts as a normal result.
        FutureTask<BusinessTaskResult> future = new FutureTask<>(subWorkTask);
        future.run();
        return future;
    }

    protected BusinessTaskResult processTaskResult(int taskIndex, IDataWorkTask<BusinessTaskResult> task, Object currentTaskResult) {
        // A null result passes the cast and reaches the processor as null; any other type throws
        // ClassCastException, which executeSubTask treats as a sub task error.
        BusinessTaskResult result = (BusinessTaskResult) currentTaskResult;
        processTaskResultFunc.processWorkTaskResult(taskIndex, task, result);
        return result;
    }

    /**
     * 传递父任务引用：本组没有需要传递给子任务的引用
     */
    protected void updateSubTaskReference(IDataWorkTask<BusinessTaskResult> subWorkTask) {
    }

    /**
     * 不再执行后续子任务
     */
    protected void terminateOnError() {
        terminated = true;
    }

    protected void onSubTaskError(Throwable subTaskException) {
        // The listener's handled/not-handled answer is ignored; termination depends only on
        // continueOnSubTaskError.
        onException(subTaskException);
    }

    protected void initTaskStatistics() {
        subTaskCount = 0;
        successCount = 0;
        successTipsCount = 0;
        failCount = 0;
    }

    /**
     * Adds deltas rather than setting values; for example update(3,2,0,1) called twice after init
     * logs subTasks:6 success:4 successTips:0 fail:2.
     */
    protected void updateTaskStatistics(int subTasks, int success, int successTips, int fail) {
        subTaskCount += subTasks;
        successCount += success;
        successTipsCount += successTips;
        failCount += fail;
    }

    protected void errorTaskStatistics(String msg) {
        logger.error(String.format("[FI-PA]TaskExecute task:%s error %s msg:%s", this, statistics(), msg));
    }

    protected void endTaskStatistics(String msg) {
        logger.info(String.format("[FI-PA]TaskExecute task:%s end %s msg:%s", this, statistics(), msg));
    }

    private String statistics() {
        return String.format("subTasks:%s success:%s successTips:%s fail:%s", subTaskCount, successCount, successTipsCount, failCount);
    }
}
