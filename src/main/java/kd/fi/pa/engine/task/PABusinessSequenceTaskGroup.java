/*
 * Runs a sequence of sub tasks in the calling thread under a distributed lock, then either rolls
 * back or runs the AlgoX calculation for one analysis model, writing each stage to the execution
 * log and task statistics. doTaskJob goes through executeAlgoX: model query lock check,
 * configuration cached by execution log id, optional dLockKey lock, base sequence, then rollback
 * or calculation by result code, then cleanup. executeSubTask runs each sub task directly, counts
 * it and stops the sequence on the first failed result. Stage changes to 2, 9, -9 and 10 update
 * log status, result entries and statistics.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.cache.DistributeCache;
import kd.fi.pa.common.cache.IDataCacheModule;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.service.CalculateAlgoXService;
import kd.fi.pa.enginealgox.service.CommonAlgoXService;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.helper.DLockHelper;
import kd.fi.pa.helper.PALogHelper;
import kd.fi.pa.model.impl.ThreeValueTuple;

public class PABusinessSequenceTaskGroup extends AbstractBusinessSequenceTaskGroup {

    private static final Log logger = LogFactory.getLog(PABusinessSequenceTaskGroup.class);

    /**
     * Shared across instances; holds the serialized ConfigDTOManager of each run under a key
     * formatted from its execution log id.
     */
    private static final DistributeCache DISTRIBUTE_CACHE = DistributeCache.getCache(IDataCacheModule.PA);

    /**
     * 分布式锁key
     */
    protected String dLockKey;

    /**
     * 是否需要对详细实体加分布式锁
     */
    protected boolean needLock;

    /**
     * 执行日志信息
     */
    protected ExecutionLogDTO executionLogDTO;


    public PABusinessSequenceTaskGroup(Serializable taskKey, Serializable version, String dLockKey, boolean needLock, ExecutionLogDTO executionLogDTO) {
        super(taskKey, version, new BusinessTaskResultProcessor());
        //分布式锁key
        this.dLockKey = dLockKey;
        //是否需要加锁，最终计算可以不加锁
        this.needLock = needLock;
        //执行日志信息
        this.executionLogDTO = executionLogDTO;
        //判断任务有错误的标志
        this.exceptionListener = this::onTaskError;
        //job上下文和业务逻辑的上下文独立
        this.updateReference = false;
        //不抛出异常，避免执行能继续进行
        this.throwException = false;
    }

    @Override
    public void initializeTaskJob() {
        // Statistics are initialized before the base setup so that executeSubTask can update them.
        this.initTaskStatistics();
        super.initializeTaskJob();
    }

    @Override
    protected BusinessTaskResult doTaskJob() {
        logger.info(String.format("[FI-PA]TaskExecute PABusinessSequenceTaskGroup doTaskJob begin groupTask:%s", this));
        //真正执行任务
        this.executeAlgoX();
        logger.info(String.format("[FI-PA]TaskExecute PABusinessSequenceTaskGroup doTaskJob end groupTask:%s", this));
        return this.taskResult;
    }

    @Override
    protected void executeSubTask(int taskIndex, ThreeValueTuple<IDataWorkTask<BusinessTaskResult>, Boolean, Boolean> workTaskInfo) {
        logger.info(String.format("[FI-PA]TaskExecute PABusinessSequenceTaskGroup executeSubTask begin taskIndex:%s subTaskInfo:%s", taskIndex, workTaskInfo));
        //获取任务处理逻辑类
        IDataWorkTask<BusinessTaskResult> subWorkTask = workTaskInfo.getKey();
        if (subWorkTask.getUpdateReference()) {
            this.updateSubTaskReference(subWorkTask);
        }
        //执行任务
        try {
            //更新任务统计 子任务+1
            updateTaskStatistics(1,0,0,0);
            // Runs the sub task synchronously in this thread rather than submitting it, so its
            // result and exceptions are seen here directly.
            BusinessTaskResult subBusinessTaskResult = subWorkTask.call();
            // The result reaches the processor before the tally, whether it is null, failed or
            // successful.
            processTaskResultFunc.processWorkTaskResult(taskIndex, subWorkTask, subBusinessTaskResult);
            //更新任务统计
            if(subBusinessTaskResult != null){
                //获取任务状态
                Long code = subBusinessTaskResult.getCode();
                // Example: results with codes 1, 2 and 0 add one to the second, third and fourth
                // counters, and the code 0 result also stops the sequence.
                if(code == BusinessTaskResult.FAIL_CODE){
                    //子任务失败，标识父任务失败，不再执行子任务
                    terminateOnError();
                    //更新任务统计
                    updateTaskStatistics(0,0,0,1);
                }else if(code == BusinessTaskResult.SUCCESS_TIPS_CODE){
                    updateTaskStatistics(0,0,1,0);
                }else{
                    updateTaskStatistics(0,1,0,0);
                }
            }

        } catch (Exception ex) {
            // Any exception goes to the sub task error handler and is rethrown wrapped with the
            // SYSTEM code, so the caller always sees a PABusinessException.
            onSubTaskError(ex);
            throw new PABusinessException(ex, PABusinessErrorCodeBox.SYSTEM, "executeSubTask error");
        }
        //记录子任务结果
        BusinessTaskResultProcessor businessTaskResultProcessor = (BusinessTaskResultProcessor) this.processTaskResultFunc;
        // The group result is refreshed from the processor's basic result after each sub task that
        // finishes without an exception.
        this.taskResult = businessTaskResultProcessor.getBasicResult();
        logger.info(String.format("[FI-PA]TaskExecute PABusinessSequenceTaskGroup executeSubTask end taskIndex:%s subTaskInfo:%s", taskIndex, workTaskInfo));
    }

    @Override
    protected void updateTaskStageCode(int newStageCode) {
        super.updateTaskStageCode(newStageCode);
        // executionLogDTO must be non-null for every stage change, since its id is read before the
        // switch.
        Long executeLogId = executionLogDTO.getId();
        switch (newStageCode) {
            case 2:
                //更新执行日志状态和执行时间
                PALogHelper.updateExecuteLogStatus(executeLogId, PASyncLogStatusEnum.PROCESSING.getCodeString(), System.currentTimeMillis());
                break;
            case -9:
            case 10:
                //获取失败信息
                String errorMsg = BusinessTaskResult.getErrorMsg();
                //更新执行日志失败状态
                PALogHelper.updateExecuteLogStatus(executeLogId, PASyncLogStatusEnum.FAILURE.getCodeString(), errorMsg, errorMsg);
                //插入错误日志表
                PALogHelper.createResultEntry(executionLogDTO, false);
                //更新任务统计的失败、更新执行日志、数据库事务
                errorTaskStatistics(errorMsg);
                break;
            case 9:
                //获取成功信息
                String endMsg = this.taskResult.getMsg();
                //更新执行日志成功状态
                PALogHelper.updateExecuteLogStatus(executeLogId, this.taskResult.getLogStatus(), endMsg, endMsg);
                //插入日志明细表
                PALogHelper.createResultEntry(executionLogDTO, this.taskResult.getLogResultStatus());
                //更新任务统计成功、更新执行日志、数据库事务
                endTaskStatistics(endMsg);
                break;
            default:
                break;
        }
    }

    protected boolean onException(Throwable exception) {
        if (logger.isErrorEnabled()) {
            logger.error(String.format("[FI-PA]TaskExecute Error PABusinessSequenceTaskGroup Msg=%s", exception.getMessage()), exception);
        }
        // With the listener set in the constructor this stores the exception and returns true.
        return this.exceptionListener.onError(exception);
    }

    protected boolean onTaskError(Throwable exception) {
        this.exception = exception;
        return true;
    }

    /**
     * 实际执行方法
     */
    private void execute(){
        //分布式锁
        try(DLock dLock = DLockHelper.create(this.dLockKey, "[FI-PA]Business Execute")){
            //尝试加锁，加锁失败抛出异常
            if(this.needLock && !dLock.tryLock(3000)){
                String dLockInfoMsg = DLockHelper.getDLockInfoMsg(this.dLockKey);
                PABusinessException paBusinessException = new PABusinessException(PABusinessErrorCodeBox.SYSTEM, String.format("tryLock error dLockKey:%s, dLockInfoMsg:%s", this.dLockKey, dLockInfoMsg));
                this.taskResult = BusinessTaskResult.failed(paBusinessException);
                throw paBusinessException;
            }
            try(TXHandle h = TX.required("execute")) {
                try {
                    //真正的执行
                    this.taskResult = super.doTaskJob();
                    //后续逻辑执行有错，则事务回滚
                    if(this.taskResult.getCode() == BusinessTaskResult.FAIL_CODE){
                        h.markRollback();
                    }
                }catch (Exception e){
                    h.markRollback();
                    this.taskResult = BusinessTaskResult.failed(e);
                    throw e;
                }
            }finally {
                if(this.needLock){
                    dLock.unlock();
                }
            }
        }
    }

    /**
     * 执行AlgoX
     */
    private void executeAlgoX(){
        //查询model获取的锁
        String modelLockKey = this.getModelLockKey();
        //分析模型i锁
        if(!DLockHelper.canExecBusiness(modelLockKey)){
            PABusinessException paBusinessException = new PABusinessException(PABusinessErrorCodeBox.SYSTEM, String.format("model lock key:%s, dLockInfoMsg:%s", modelLockKey, "[FI-PA]model query data"));
            this.taskResult = BusinessTaskResult.failed(paBusinessException);
            if (logger.isErrorEnabled()) {
                logger.error(String.format("[FI-PA]model query data, molde lock key:%s, msg:%s", modelLockKey, "[FI-PA]Business Execute"));
            }
            throw paBusinessException;
        }
        //构建配置
        ConfigDTOManager configDTOManager = this.getConfigDTOManager();
        //分布式存储配置
        String configKey = FieldUtil.configFormat(executionLogDTO.getId().toString());
        // Cached before locking, keyed by the formatted execution log id, so each execution log
        // gets its own entry.
        DISTRIBUTE_CACHE.put(configKey, SerializationUtils.toByte(configDTOManager));
        //处理器
        CommonAlgoXService commonAlgoXService = new CommonAlgoXService();
        CalculateAlgoXService calculateAlgoXService = new CalculateAlgoXService();
        //分布式锁
        try(DLock dLock = DLockHelper.create(this.dLockKey, "[FI-PA]Business Execute")){
            //尝试加锁，加锁失败抛出异常
            if(this.needLock && !dLock.tryLock(3000)){
                String dLockInfoMsg = DLockHelper.getDLockInfoMsg(this.dLockKey);
                PABusinessException paBusinessException = new PABusinessException(PABusinessErrorCodeBox.SYSTEM, String.format("tryLock error dLockKey:%s, dLockInfoMsg:%s", this.dLockKey, dLockInfoMsg));
                this.taskResult = BusinessTaskResult.failed(paBusinessException);
                throw paBusinessException;
            }

            try {
                //真正的执行执行任务
                this.taskResult = super.doTaskJob();

                //后续逻辑执行有错，则rollback
                if(this.taskResult.getCode() == BusinessTaskResult.FAIL_CODE){
                    commonAlgoXService.rollback(configDTOManager);
                }else{
                    //执行AlgoX
                    calculateAlgoXService.execute(configDTOManager);
                }
            }catch (Exception e){
                // Exceptions from the sub tasks, the rollback or the calculation all replace
                // taskResult with failed(e) before rethrowing.
                this.taskResult = BusinessTaskResult.failed(e);
                throw e;
            }finally {
                // Runs after rollback, after calculation and after any exception inside this
                // block, but not when the lock cannot be taken, since that throws before the try.
                commonAlgoXService.clean(configDTOManager);
            }
        }
    }

    /**
     * 基础配置
     * @return
     */
    private ConfigDTOManager getConfigDTOManager(){
        Long analysisModelId = this.executionLogDTO.getAnalysisModel();
        Long logId = this.executionLogDTO.getId();
        // Only two entries are put in: MODEL with the analysis model id and LOG with the execution
        // log id.
        ConfigDTOManager configDTOManager = new ConfigDTOManager()
                .putConfig(ConfigDTOEnum.MODEL, new AnalysisModelConfigDTO(analysisModelId))
                .putConfig(ConfigDTOEnum.LOG, new LogConfigDTO(logId));
        return configDTOManager;
    }

    /**
     * 获取模型锁key
     * @return
     */
    private String getModelLockKey(){
        // Looks up the model's tablenumber by id and turns it into the detail entity name, so runs
        // on the same detail table share one lock key.
        DynamicObject modelObj = QueryServiceHelper.queryOne("pa_analysismodel", "tablenumber",
                new QFilter[]{new QFilter("id", "=", executionLogDTO.getAnalysisModel())});
        String tableNumber = modelObj.getString("tablenumber");
        return DLockHelper.getKey(PACommonConstans.buildDetailEntityName(tableNumber));
    }

}
