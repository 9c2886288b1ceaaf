/*
 * Runs a batch write-off over an analysis model's detail table. Period, organisation and model
 * come from the rule, while the date range comes from the execution log's stored condition. These
 * values are combined into a common filter with the write-off condition added, matching detail
 * rows are loaded, and the rows are passed to PAExecutorHelper.processResultData. If no rows
 * match, the message is recorded on the executor log before a business exception ends the run.
 */
package kd.fi.pa.engine.action;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.dto.BusinessExecutionParamDTO;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.BatchWriteOffRule;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PALogHelper;

/**
 * 执行批量冲销任务
 * 复用PAExecutorHelper的processCommonFilters、processModelDataSet、processResultData处理数据
 */
public class BatchWriteOffAction implements IPaAction {
    private static final Log logger = LogFactory.getLog(BatchWriteOffAction.class);

    @Override
    public void execute(IRule rule, ExecutorLog executorLog) {
        BatchWriteOffRule currentRule = (BatchWriteOffRule) rule;
        // The whole executor log is serialised as JSON so the run's context appears in the log
        // output.
        logger.info(String.format("Start the writeOff task, executorLog:{%s}", JSON.toJSONString(executorLog)));
        //从log与rule中分别取出任务执行所需的基本参数如组织、时间等，以及操作需要的模型参数
        long logId = executorLog.getLogId();
        Long currentPeriodId = currentRule.getCurrentPeriodId();
        BusinessExecutionParamDTO paramDTO = PALogHelper.getExecutionLogCondition(logId);
        Date startDate = paramDTO.getStartDate();
        Date endDate = paramDTO.getEndDate();
        // The organisation is read from the rule rather than from the execution log's condition.
        Long orgId = currentRule.getOrgId();
        DynamicObject analysisModel = currentRule.getAnalysisModel();
        String detailEntityNumber = PACommonConstans.buildDetailEntityName(analysisModel.getString("tablenumber"));
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        Map<String, Object> param = new HashMap<>(10);
        param.put("periodId", currentPeriodId);
        param.put("orgId", orgId);
        // Accounts are passed as null with isAccount false for processCommonFilters.
        param.put("accounts", null);
        param.put("isAccount", false);
        param.put("startDate", startDate);
        param.put("endDate", endDate);
        //公共查询条件加上冲销条件
        QFilter commonFilter = PAExecutorHelper.processCommonFilters(param, dimensionEntry).and(PAExecutorHelper.getCommonOffFilter());
        //查询模型明细表中符合条件的数据
        DynamicObject[] dys = PAExecutorHelper.processModelDataSet(detailEntityNumber, commonFilter);
        // An empty result is an error rather than a no-op: the message is written to the log's
        // remark and levitation message before throwing, so it stays visible after the failure.
        if (dys.length == 0) {
            //查询不到数据则记录日志并抛出异常
            String msg = ResManager.loadKDString("查询冲销数据异常：根据条件查询不到模型表数据或模型表数据未经业务处理",
                    "BatchWriteOffAction_0", "fi-pa-business", new Object[0]);
            executorLog.setRemarkInfo(msg);
            executorLog.setLevitationMessage(msg);
            logger.error(msg);
            throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
        }
        //处理冲销结果数据
        PAExecutorHelper.processResultData(logId, analysisModel, detailEntityNumber, dys, null);
    }
}
