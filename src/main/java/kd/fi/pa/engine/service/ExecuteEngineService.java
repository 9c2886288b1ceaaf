/*
 * Runs one execution log synchronously and returns only after the run has finished. It saves the
 * log record and derives a model-level lock key from the analysis model's table number, then asks
 * DLockHelper whether business execution is currently allowed for that key. It optionally takes a
 * distributed lock keyed by model, org and start period, and runs PaExecutor while marking the log
 * PROCESSING and then SUCCESS. Once the log exists, each failure path writes FAILURE status with a
 * remark before throwing KDBizException.
 */
package kd.fi.pa.engine.service;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.executor.PaExecutor;
import kd.fi.pa.helper.DLockHelper;
import kd.fi.pa.helper.PALogHelper;

public class ExecuteEngineService extends AbstractEngineService {

    private static final Log logger = LogFactory.getLog(ExecuteEngineService.class);


    /**
     * Ids are generated before the log is created, and the DTO's id, read below as logId, keys
     * every later status update.
     */
    public void work(ExecutionLogDTO executionLogDTO) {
        logger.info("[FI-PA]Debug Execute work begin");
        List<ExecutionLogDTO> executionLogDTOList = Collections.singletonList(executionLogDTO);
        PALogHelper.genExecutionLogId(executionLogDTOList);
        Object[] executionLogArr = PALogHelper.createExecutionLog(executionLogDTOList);
        // A null array from createExecutionLog counts as failure, and the method stops before any
        // lock or status work.
        if (executionLogArr == null) {
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA]Create ExecutionLog Failure!");
            }
            throw new KDBizException("create ExecutionLog failure");
        }

        Long analysisModel = executionLogDTO.getAnalysisModel();
        Long orgId = executionLogDTO.getOrgField();
        Long startPeriodId = executionLogDTO.getStartPeriod();
        Long logId = executionLogDTO.getId();
        String modelLockKey = getModelLockKey(analysisModel);
        // A null key means no pa_analysismodel row matched the id, as returned by getModelLockKey.
        if (modelLockKey == null) {
            String msg = String.format(ResManager.loadKDString("分析模型不存在,模型id为 : %s", "ExecuteEngineService_1", "fi-pa-formplugin", new Object[0]), analysisModel);
            PALogHelper.updateExecuteLogStatus(logId, PASyncLogStatusEnum.FAILURE.getCodeString(), msg, msg);
            throw new KDBizException(msg);
        }
        //判断执行任务是否下发
        boolean canExecBusiness = DLockHelper.canExecBusiness(modelLockKey);
        // This is a model-level gate checked before the per-org lock; when refused, the log gets
        // FAILURE with fixed remarks and nothing is executed.
        if (!canExecBusiness) {
            PALogHelper.updateExecuteLogStatus(logId, PASyncLogStatusEnum.FAILURE.getCodeString(), "model query data", "[FI-PA]Business Execute");
            if (logger.isErrorEnabled()) {
                logger.error(String.format("[FI-PA]model query data, molde lock key:%s, msg:%s", modelLockKey, "[FI-PA]Business Execute"));
            }
            throw new KDBizException("[FI-PA]can not execute business, please wait");
        }
        // A null flag defaults to locking, so only an explicit false skips tryLock and unlock.
        boolean needLock = executionLogDTO.getNeedLock() == null ? true : executionLogDTO.getNeedLock();
        String key = DLockHelper.getKey(analysisModel, orgId, startPeriodId);
        //尝试加锁
        try (DLock dLock = DLockHelper.create(key, "[FI-PA]Business Execute")) {
            // When needLock is false the && short-circuits, so tryLock is never called and
            // execution proceeds unlocked.
            if (needLock && !dLock.tryLock(1000)) {
                String dLockInfoMsg = DLockHelper.getDLockInfoMsg(key);
                PALogHelper.updateExecuteLogStatus(logId, PASyncLogStatusEnum.FAILURE.getCodeString(), "TryLock Failure", dLockInfoMsg);
                if (logger.isErrorEnabled()) {
                    logger.error(String.format("[FI-PA]TryLock Failure!key:%s, msg:%s", key, dLockInfoMsg));
                }
                throw new KDBizException("[FI-PA]can not get dLock, please try later");
            }

            try {
                // PROCESSING is written first; SUCCESS is written only if execute returns
                // normally, otherwise the catch below overwrites it with FAILURE.
                PALogHelper.updateExecuteLogStatus(logId, PASyncLogStatusEnum.PROCESSING.getCodeString());

                PaExecutor paExecutor = new PaExecutor();
                paExecutor.execute(executionLogDTO);

                PALogHelper.updateExecuteLogStatus(logId, PASyncLogStatusEnum.SUCCESS.getCodeString());
            } catch (Exception ex) {
                // The exception message becomes the remark, or a localized hint when the message
                // is null or empty. It is stored in both remark fields and rethrown, while the
                // stack trace goes only to the log.
                String remark = StringUtils.isNotEmpty(ex.getMessage()) ? ex.getMessage() : ResManager.loadKDString("执行异常，请在monitor平台中搜索“[FI-PA]Execute error”查看原因。", "ExecuteEngineService_0", "fi-pa-formplugin", new Object[0]);
                PALogHelper.updateExecuteLogStatus(logId, PASyncLogStatusEnum.FAILURE.getCodeString(), remark, remark);
                if (logger.isErrorEnabled()) {
                    logger.error("[FI-PA]Execute error!", ex);
                }
                throw new KDBizException(remark);
            } finally {
                // Unlock mirrors the acquire condition. A failed tryLock throws before this try
                // block, so the finally block only runs after a successful lock or when locking
                // was skipped.
                if (needLock) {
                    dLock.unlock();
                }
            }
        }
        logger.info("[FI-PA]Debug Execute work end");
    }

    /**
     * Reads the model's tablenumber, turns it into the detail entity name and builds the lock key
     * from that name; returns null when no model row exists.
     */
    private String getModelLockKey(long analysisModel) {
        // query model entity number
        DynamicObject modelObj = QueryServiceHelper.queryOne("pa_analysismodel", "tablenumber", new QFilter[]{new QFilter("id", "=", analysisModel)});
        if (modelObj == null) {
            return null;
        }
        String tableNumber = modelObj.getString("tablenumber");
        String modelEntityName = PACommonConstans.buildDetailEntityName(tableNumber);
        return DLockHelper.getKey(modelEntityName);
    }
}
