/*
 * Runs an allocation rule in two phases: execute calls validate and then process. The process
 * phase reads sender rows from the model's detail table and builds receiver dimension maps that
 * carry share rates. For each sender row with a nonzero share measure, it writes one reversing row
 * and one share row per receiver back into the same detail entity. The last receiver takes the
 * remainder, so the share rows add up exactly to the reversed amount. All new rows are saved in
 * one call and then passed to the summary handler, and the sender DataSet is closed on every exit
 * path of process.
 */
package kd.fi.pa.engine.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.dto.BusinessExecutionParamDTO;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.executor.AllocationReceiverBuildExecutor;
import kd.fi.pa.engine.executor.AllocationSenderBuildExecutor;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.handle.IDataSummaryHandler;
import kd.fi.pa.helper.PALogHelper;

/**
 * 分摊规则执行action
 * 1.从送数模型取回送数数据
 * 2.构建收数数据
 * 3.构建送数的冲销数据
 * 4.构建收数数据
 * 5.保存分摊
 *
 */
public class AllocationAction implements IPaAction {
    private static final Log logger = LogFactory.getLog(AllocationAction.class);

    /**
     * Key in each receiver map that holds that receiver's share as a percentage; it is skipped
     * when receiver dimensions are copied onto a share row.
     */
    private static final String SHARE_RATE="sharerate";
    @Override
    public void execute(IRule rule, ExecutorLog log) {
        logger.info("[FI-PA]AllocationAction Execute start");
        logger.info(String.format("[FI-PA]AllocationAction Execute data. rule:%s log:%s",rule,log));
        // 1.校验数据合法性:检验规则、模型数据表与执行组织
        validate(rule, log);
        // 2.处理分摊逻辑
        process(rule,log);
        logger.info("[FI-PA]AllocationAction Execute end");
    }


    /**
     * Fails fast before any data is read; the checks run in order: rule id, model data table, then
     * execution organisation.
     */
    private void validate(IRule rule, ExecutorLog log) {
        AllocationRule allocationRule = (AllocationRule) rule;
        Long ruleId = allocationRule.getId();
        // A rule id of zero is treated as no rule being linked.
        if (ruleId.longValue() == 0L) {
            logger.error("[FI-PA]AllocationAction Validate rule is null");
            throw new PABusinessException(
                    PABusinessErrorCodeBox.BUSINESS,
                    ResManager.loadKDString(
                            "找不到关联的分摊规则",
                            "AllocationAction_0",
                            "fi-pa-business",
                            new Object[0]));
        }

        DynamicObject analysisModel = allocationRule.getAnalysisModel();
        String tableNumber = analysisModel.getString("tablenumber");
        if (StringUtils.isBlank(tableNumber)) {
            logger.error("[FI-PA]AllocationAction Validate analysisModel tableNumber is null");
            throw new PABusinessException(
                    PABusinessErrorCodeBox.BUSINESS,
                    ResManager.loadKDString(
                            "分析模型没有创建数据表",
                            "AllocationAction_1",
                            "fi-pa-business",
                            new Object[0]));
        }

        // The organisation comes from the execution log's stored condition, not from the rule;
        // zero is reported as a system error rather than a business error.
        BusinessExecutionParamDTO executionLogConditionDTO =
                PALogHelper.getExecutionLogCondition(log.getLogId());
        Long orgId = executionLogConditionDTO.getOrg();
        if (orgId.longValue() == 0L) {
            logger.error("[FI-PA]AllocationAction Validate executionLogConditionDTO is null");
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM,
                    "executionLogConditionDTO is null");
        }
        logger.info("[FI-PA]AllocationAction Validate success!");
    }

    /**
     * Builds all offset and share rows in memory and writes them only after every sender row has
     * been processed, so nothing is saved when the sender or receiver side is empty.
     */
    private void process(IRule rule,ExecutorLog log) {
        // 1.执行执行期间,从规则对应的送数模型获取送数数据
        AllocationRule allocationRule = (AllocationRule) rule;
        DynamicObjectCollection shareMeasureEntry = allocationRule.getMeasureEntry();
        DynamicObject analysisModel = allocationRule.getAnalysisModel();
        Long analysisModelId = analysisModel.getLong("id");
        String detailEntityNumber = PACommonConstans.buildDetailEntityName(analysisModel.getString("tablenumber"));
        DynamicObjectCollection modelMeasureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        // The position of each number in this list is the index into allocatedTotals below, so
        // both must be read from the same list.
        List<String> shareMeasureNumberList = getShareMeasureNumber(shareMeasureEntry);
        List<String> modelMeasureFieldList = getModelMeasureField(modelMeasureEntry);
        Map<String, Object> paramMap = getParamMap(log);
        List<String> fieldList = ModelUtil.getModelFieldList(analysisModel);
        AllocationSenderBuildExecutor senderBuildExecutor = new AllocationSenderBuildExecutor(allocationRule, analysisModel);
        DataSet senderDataSet = senderBuildExecutor.build(paramMap);
        // With no sender data there is nothing to reverse or allocate; the DataSet is closed here
        // because the try/finally below has not been entered yet.
        if (senderDataSet.isEmpty()) {
            logger.info("[FI-PA]AllocationAction Process senderData is null");
            senderDataSet.close();
            return;
        }
        // 2.构建收数的维度度量过滤规则
        AllocationReceiverBuildExecutor receiverBuildExecutor = new AllocationReceiverBuildExecutor(allocationRule, analysisModel);
        List<Map<String, String>> receiverList = receiverBuildExecutor.build(paramMap);
        // Without receivers no share rows could balance an offset, so the method returns before
        // any offset rows are built.
        if (CollectionUtils.isEmpty(receiverList)) {
            logger.info("[FI-PA]AllocationAction Process receiverList is null");
            senderDataSet.close();
            return;
        }

        try {
            List<DynamicObject> shareStepNewData = new ArrayList<>();
            // 3.筛选分摊度量全为空或零的送数数据，这些数据不参与分摊
            DataSet senderCopy = senderDataSet.copy();
            Set<Long> measureEmptyData = getMeasureEmptyData(senderCopy, shareMeasureNumberList);
            senderCopy.close();

            // One timestamp is shared by every row this run creates, so createtime and createstamp
            // match across the whole batch.
            Date now = new Date();
            // 4.构建冲销数据与收数按份额分摊数据
            for (Row row : senderDataSet) {
                Long id = row.getLong("id");
                // Rows whose share measures are all null or zero get neither an offset row nor
                // share rows.
                if (measureEmptyData.contains(id)) {
                    continue;
                }
                shareStepNewData.add(createOffsetData(row, detailEntityNumber, fieldList,
                        shareMeasureNumberList, modelMeasureFieldList, log, now));

                // Running totals of what earlier receivers took for this sender row, one slot per
                // share measure; they restart at zero for every sender row.
                BigDecimal[] allocatedTotals = new BigDecimal[shareMeasureNumberList.size()];
                Arrays.fill(allocatedTotals, BigDecimal.ZERO);
                for (int i = 0; i < receiverList.size(); i++) {
                    Map<String, String> map = receiverList.get(i);
                    // A receiver without a rate entry is allocated 0 percent; the rate string is
                    // parsed with new BigDecimal, so it must be numeric.
                    String rate = map.getOrDefault(SHARE_RATE, "0");
                    // The last receiver's own rate is ignored. Example: amount 10, rates 33.3333
                    // and 33.3333: the first two get 3.33333000 each, and the last gets 10 −
                    // 6.66666 = 3.33334.
                    if (i == receiverList.size() - 1) {
                        // 最后一个收数方取剩余金额，避免尾差
                        shareStepNewData.add(createShareData(row, detailEntityNumber, fieldList, map,
                                shareMeasureNumberList, modelMeasureFieldList, log, now,
                                (shareMeasureNumber, amount) -> amount.subtract(allocatedTotals[shareMeasureNumberList.indexOf(shareMeasureNumber)])));
                    } else {
                        shareStepNewData.add(createShareData(row, detailEntityNumber, fieldList, map,
                                shareMeasureNumberList, modelMeasureFieldList, log, now,
                                (shareMeasureNumber, amount) -> {
                                    // Rate is a percentage, rounded half-up to 8 decimals: amount
                                    // 200 at rate 12.5 gives 200 × 12.5 / 100 = 25.00000000.
                                    BigDecimal shareAmount = amount.multiply(new BigDecimal(rate)).
                                            divide(new BigDecimal(100), 8, RoundingMode.HALF_UP);
                                    // Adds this receiver's rounded share to the total that the
                                    // last receiver's remainder is computed from.
                                    allocatedTotals[shareMeasureNumberList.indexOf(shareMeasureNumber)]
                                            = allocatedTotals[shareMeasureNumberList.indexOf(shareMeasureNumber)].add(shareAmount);
                                    return shareAmount;
                                }));
                    }
                }
            }
            // 5.保存数据
            saveData(shareStepNewData);
            // 6.汇总数据
            saveSummaryData(shareStepNewData, analysisModelId);
        } finally {
            // Releases the sender DataSet whether building, saving or summarising succeeds or
            // throws.
            senderDataSet.close();
        }
        logger.info("[FI-PA]AllocationAction Process success!");
    }


    /**
     * Fetches the execution condition again by log id and packs it into the filter parameters that
     * the sender and receiver executors receive.
     */
    private Map<String, Object> getParamMap(ExecutorLog log) {
        BusinessExecutionParamDTO executionLogConditionDTO =
                PALogHelper.getExecutionLogCondition(log.getLogId());
        Long org = executionLogConditionDTO.getOrg();
        Long period = executionLogConditionDTO.getPeriod();
        Date startDate = executionLogConditionDTO.getStartDate();
        Date endDate = executionLogConditionDTO.getEndDate();
        Set<Long> accountIdSet = log.getAccountIdSet();
        // 组装
        Map<String, Object> paramMap = new HashMap<>(6);
        paramMap.put("org_field", org);
        paramMap.put("period", period);
        // 如果是自定义区间那么就传递区间
        paramMap.put("range_startdate", startDate);
        paramMap.put("range_enddate", endDate);
        paramMap.put("account", accountIdSet);
        return paramMap;
    }

    // 获取分摊度量编码集合
    private List<String> getShareMeasureNumber(DynamicObjectCollection measureEntry) {
        // Collects the referenced measure ids from the rule's measure entry.
        List<Long> shareMeasureList = new ArrayList<>();
        for (DynamicObject dy : measureEntry) {
            shareMeasureList.add(dy.getLong("fbasedataid_id"));
        }
        // Looks up measure numbers by id; because this is an "in" filter, repeated ids yield one
        // number, so the list can be shorter than the entry.
        DynamicObjectCollection queryResult = QueryServiceHelper.query("pa_measure",
                "number",
                new QFilter("id", "in", shareMeasureList).toArray());
        List<String> shareMeasureNumberList = new ArrayList<>(queryResult.size());
        for (DynamicObject dynamicObject : queryResult) {
            shareMeasureNumberList.add(dynamicObject.getString("number"));
        }
        return shareMeasureNumberList;
    }

    // 获取模型的度量编码集合
    private List<String> getModelMeasureField(DynamicObjectCollection measureEntry) {
        // Every model measure is written on each new row: share measures get a computed value and
        // all others get zero.
        return measureEntry.stream().map(dynamicObject ->
                dynamicObject.getDynamicObject("measure").getString("number")).collect(Collectors.toList());
    }

    /**
     * A row is empty when every share measure is null or zero; with an empty measure list the loop
     * never runs, so every row counts as empty.
     */
    private Set<Long> getMeasureEmptyData(DataSet sendData, List<String> measureNumberList) {
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(sendData,
                        Spliterator.ORDERED), false)
                .filter(row -> {
                    for (String measure : measureNumberList) {
                        BigDecimal bigDecimal = row.getBigDecimal(measure);
                        if (!Objects.isNull(bigDecimal) && bigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                            return false;
                        }
                    }
                    return true;
                })
                .map(row -> row.getLong("id"))
                .collect(Collectors.toSet());
    }

    /**
     * Builds the reversing row: it holds the sender's field values, the negated share measures and
     * zero for all other measures, so it cancels the sender's share amounts.
     */
    private DynamicObject createOffsetData(Row row,
                                           String detailEntityNumber,
                                           List<String> fieldList,
                                           List<String> shareMeasureNumberList,
                                           List<String> modelMeasureList,
                                           ExecutorLog log, Date now) {
        Long summaryId = row.getLong("id");
        // The new id is set after copying because copyBaseProperties skips id; without it the row
        // would carry no id of its own.
        Long newId = DB.genLongId(detailEntityNumber);
        DynamicObject segmentData = BusinessDataServiceHelper.newDynamicObject(detailEntityNumber);
        //复制公共属性
        copyBaseProperties(fieldList, segmentData, row);
        //复制度量
        for (String measureName : modelMeasureList) {
            // Example: a share measure of 250 on the sender is written as −250; a null amount is
            // written as 0.
            if (shareMeasureNumberList.contains(measureName)) {
                // A null share measure counts as zero, as it does for the empty-row check.
                BigDecimal amount = row.getBigDecimal(measureName);
                segmentData.set(measureName, amount == null ? BigDecimal.ZERO : amount.negate());
            } else {
                segmentData.set(measureName, BigDecimal.ZERO);
            }
        }
        //设置数据状态为冲销分摊，挂载键指向送数数据
        segmentData.set("id", newId);

        // Marks the row as an allocation reversal, as opposed to the ALLOCATE rows built for
        // receivers.
        segmentData.set("datastatus", DataStatusEnum.OFF_ALLOCATE.getIntCode());
        segmentData.set("collectstatus", PACollectStatusEnum.DETAIL.getIntCode());
        segmentData.set("operationstatus", OperationStatusEnum.UNUSED.getIntCode());

        segmentData.set("createtime", now);
        segmentData.set("createstamp", now.getTime());
        segmentData.set("execlogid", log.getLogId());
        segmentData.set("subexeclogid", log.getRuleExecutionLogId());
        // Links the new row back to the sender row it was derived from.
        segmentData.set("execparentbillid", summaryId);
        return segmentData;
    }

    /**
     * Builds one receiver's row: the sender's fields first, then the receiver's dimension values
     * over them, then share measures computed by biFunction from the sender amount.
     */
    private DynamicObject createShareData(Row row,
                                          String detailEntityNumber,
                                          List<String> fieldList,
                                          Map<String, String> shareToMap,
                                          List<String> shareMeasureNumberList,
                                          List<String> modelMeasureList,
                                          ExecutorLog log, Date now,
                                          BiFunction<String, BigDecimal, BigDecimal> biFunction) {
        Long summaryId = row.getLong("id");
        Long newId = DB.genLongId(detailEntityNumber);
        DynamicObject segmentData = BusinessDataServiceHelper.newDynamicObject(detailEntityNumber);
        //复制公共属性
        copyBaseProperties(fieldList, segmentData, row);

        // 收数数据的维度字段赋值
        for (Map.Entry<String, String> entry : shareToMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (SHARE_RATE.equals(key)) {
                continue;
            }
            // The target type is judged by the value already on the object: if it holds a Long, a
            // non-blank string such as "1024" becomes 1024L; otherwise, including blank values,
            // the raw string is set.
            if (segmentData.get(key) instanceof Long && !kd.bos.dataentity.utils.StringUtils.isBlank(value)) {
                segmentData.set(key, Long.valueOf(value));
            } else {
                segmentData.set(key, value);
            }
        }
        // 收数数据的度量字段赋值
        for (String measureName : modelMeasureList) {
            if (shareMeasureNumberList.contains(measureName)) {
                BigDecimal amount = row.getBigDecimal(measureName);
                // Null sender amounts are turned into zero before the function is applied, so the
                // rate and remainder lambdas never see null.
                BigDecimal shareAmount = biFunction.apply(measureName, amount == null ? BigDecimal.ZERO : amount);
                segmentData.set(measureName, shareAmount);
            } else {
                // Measures that are not allocated are zeroed instead of copying the sender's
                // value.
                segmentData.set(measureName, BigDecimal.ZERO);
            }
        }

        //设置数据状态为分摊，挂载键指向送数数据
        segmentData.set("id", newId);
        segmentData.set("datastatus", DataStatusEnum.ALLOCATE.getIntCode());
        segmentData.set("collectstatus", PACollectStatusEnum.DETAIL.getIntCode());
        segmentData.set("operationstatus", OperationStatusEnum.UNUSED.getIntCode());

        segmentData.set("createtime", now);
        segmentData.set("createstamp", now.getTime());
        segmentData.set("execlogid", log.getLogId());
        segmentData.set("subexeclogid", log.getRuleExecutionLogId());
        segmentData.set("execparentbillid", summaryId);
        return segmentData;
    }

    // 复制基础属性
    private void copyBaseProperties(List<String> fieldList,
                                    DynamicObject segmentData,
                                    Row row) {
        // The id column is skipped because each new row receives a freshly generated id from its
        // caller.
        for (String fieldNumber : fieldList) {
            if ("id".equals(fieldNumber)) {
                continue;
            }
            segmentData.set(fieldNumber, row.get(fieldNumber));
        }
    }

    // 保存数据
    private void saveData(List<DynamicObject> shareNewData) {
        // Nothing is saved when every sender row was skipped as empty.
        if (shareNewData.isEmpty()) {
            return;
        }
        DynamicObject[] insertData = new DynamicObject[shareNewData.size()];
        for (int arrIndex = 0; arrIndex < shareNewData.size(); arrIndex++) {
            insertData[arrIndex] = shareNewData.get(arrIndex);
        }
        // All offset and share rows are passed to one save call as a single array.
        SaveServiceHelper.save(insertData);
    }


    private void saveSummaryData(List<DynamicObject> shareStepNewData, Long analysisModelId) {
        // The summary handler is not invoked when no rows were created.
        if(CollectionUtils.isEmpty(shareStepNewData)){
            return;
        }
        IDataSummaryHandler instance = IDataSummaryHandler.getInstance();
        instance.summary(shareStepNewData,analysisModelId);
    }
}
