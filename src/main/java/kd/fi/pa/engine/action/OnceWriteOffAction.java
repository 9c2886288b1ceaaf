/*
 * Reverses the detail result rows that one execution log wrote for an analysis model, for either a
 * business rule or a business adjustment bill. execute resolves the analysis model and its detail
 * entity, then collects the detail ids under the execution log, narrowed to this rule's sub-logs
 * when the log belongs to a business plan. It aborts if any row is already written off, and for
 * rule write-offs it widens the id list with linked adjustment rows. updateAndSaveDate then builds
 * the write-off rows, saves the adjustment status, the new rows and the original rows, and passes
 * the new rows to the summary handler. Each failing check writes its message to the ExecutorLog
 * and throws PABusinessException before anything is saved.
 */
package kd.fi.pa.engine.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.dto.ModelTableSummaryDetailMappingDTO;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.model.OnceWriteOffRule;
import kd.fi.pa.handle.IDataSummaryHandler;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.helper.PATableDataHelper;

/**
 * description:执行冲销动作
 *
 */
public class OnceWriteOffAction implements IPaAction {

    private static final Log logger = LogFactory.getLog(OnceWriteOffAction.class);

    /**
     * Casts rule to OnceWriteOffRule, so any other IRule implementation fails here with a
     * ClassCastException.
     */
    @Override
    public void execute(final IRule rule, final ExecutorLog executorLog) {
        logger.info("OnceWriteOffAction begin");

        final OnceWriteOffRule onceWriteOffRule = (OnceWriteOffRule)rule;
        // 业务主键id, 即一次性冲销规则id或业务调整单id,由writeOffType确定该id
        final Long id = onceWriteOffRule.getId();
        // 冲销类型：2-调整，其余为规则
        final char writeOffType = onceWriteOffRule.getWriteOffType();

        // 规则或调整取的实体不同
        final long analysisModelId;
        logger.info(String.format("writeOffType : %c, id : %d", writeOffType, id));
        if ('2' == writeOffType) {
            // loadSingleFromCache yields null when no bill exists for id, and the check below
            // turns that into a logged business error.
            final DynamicObject adjustDyo = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_dataadjust");
            if (Objects.isNull(adjustDyo)) {
                final String msg = ResManager.loadKDString("未找到对应的调整单", "OnceWriteOffAction_0", "fi-pa-business");
                executorLog.setRemarkInfo(msg);
                executorLog.setLevitationMessage(msg);
                logger.error(msg);
                throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
            }
            analysisModelId = adjustDyo.getLong("analysismodel_id");
        } else {
            final DynamicObject businessRule = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_businessrule");
            if (Objects.isNull(businessRule)) {
                final String msg = ResManager.loadKDString("未找到对应的业务规则", "OnceWriteOffAction_1", "fi-pa-business");
                executorLog.setRemarkInfo(msg);
                executorLog.setLevitationMessage(msg);
                logger.error(msg);
                throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
            }
            analysisModelId = businessRule.getLong("analysismodel_id");
        }

        // The model is not null-checked, and its tablenumber gives the detail entity name that
        // every later query, load and save in this class uses.
        final DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        final String detailModelEntityNumber = PACommonConstans.buildDetailEntityName(analysisModel.getString("tablenumber"));

        final Long executionLogId = onceWriteOffRule.getExecutorLogId();
        logger.info("executionLogId =" + executionLogId);

        // null leaves the filter on execlogid alone, so every detail row of the execution log is
        // written off. Inside a business plan the set narrows it to the sub-logs of this rule, and
        // an empty set matches no row.
        final Set<Long> subExecLogIds = whetherBusinessPlan(writeOffType, id, executionLogId);
        logger.info("longs " + subExecLogIds);
        // 查询条件 execlogid=#loglid and subexeclogid in （Set<Long> businessIds）
        final QFilter filter = new QFilter("execlogid", "=", executionLogId);
        if (subExecLogIds != null) {
            filter.and("subexeclogid", "in", subExecLogIds);
        }
        final String queryField = "id,execparentbillid";
        logger.info("queryField == " + queryField + " filter == " + filter.toString());
        // Only id and execparentbillid are read here, because these rows serve just to collect the
        // detail ids and their parent bill ids.
        final DynamicObjectCollection objectCollection = QueryServiceHelper.query(detailModelEntityNumber, queryField, filter.toArray());
        // Empty when the log recorded no detail rows, or when a business-plan sub-log set excluded
        // every row, for example an empty set.
        if (objectCollection.isEmpty()) {
            final String msg = ResManager.loadKDString("执行日志中未记录明细数据", "OnceWriteOffAction_2", "fi-pa-business");
            executorLog.setRemarkInfo(msg);
            executorLog.setLevitationMessage(msg);
            logger.error(msg);
            throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
        }

        // The sets remove duplicates: rows 11 and 12 that share parent bill 5 give targetIds
        // {11,12} and sourceIds {5}, so ids holds 11, 12 and 5.
        final Set<Long> targetIds = new HashSet<>(10);
        final Set<Long> sourceIds = new HashSet<>(10);
        for (final DynamicObject dy : objectCollection) {
            targetIds.add(dy.getLong("id"));
            sourceIds.add(dy.getLong("execparentbillid"));
        }
        // ids, which mixes detail ids and parent ids, is used only for the linkage lookup below
        // and is never updated directly.
        final List<Long> ids = new ArrayList<>();
        ids.addAll(targetIds);
        ids.addAll(sourceIds);

        // allWriteOffIds目的是将结果数据的冲销状态做合并。
        final List<Long> allWriteOffIds = new ArrayList<>(targetIds);
        // The same field list is reused by the load in updateAndSaveDate, so the write-off
        // processing sees the same columns that are checked here.
        final String fields = PAExecutorHelper.getPropByEntity(detailModelEntityNumber);
        final QFilter filterId = new QFilter("id", "in", allWriteOffIds);
        final DynamicObjectCollection query = QueryServiceHelper.query(detailModelEntityNumber, fields, new QFilter[]{filterId});
        if (query.isEmpty()) {
            final String msg = ResManager.loadKDString("未找到该规则所产生的结果数据", "OnceWriteOffAction_3", "fi-pa-business");
            executorLog.setRemarkInfo(msg);
            executorLog.setLevitationMessage(msg);
            logger.error(msg);
            throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
        }
        // A single row with offstatus 1 aborts the whole write-off; only targetIds rows are
        // checked, not the linked adjustment rows added later.
        for (final DynamicObject dy : query) {
            final long offStatus = dy.getLong("offstatus");
            if (1L == offStatus) {
                final String msg = ResManager.loadKDString("明细数据已经冲销", "OnceWriteOffAction_4", "fi-pa-business");
                executorLog.setRemarkInfo(msg);
                executorLog.setLevitationMessage(msg);
                logger.error(msg);
                throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
            }
        }

        if ('2' != writeOffType) {
            // 联动数据 提前是获取调整执行日志id范围为是业务规则的才需要联动冲销
            final Long[] detailIds = new Long[ids.size()];
            // The detail and parent ids are mapped to the summary ids that contain them, and each
            // mapping then lists every detail behind one summary.
            final List<Long> summaryIdList = PATableDataHelper.querySummaryIdByDetails(detailModelEntityNumber, ids.toArray(detailIds));
            final Long[] summaryIds = new Long[summaryIdList.size()];
            final List<ModelTableSummaryDetailMappingDTO> summaryDetails = PATableDataHelper
                    .queryModelTableSummaryDetailMappings(detailModelEntityNumber, false, summaryIdList.toArray(summaryIds));
            // Mutates allWriteOffIds in place by appending linked adjustment detail ids, so the
            // update that follows covers them too.
            checkAndFindAdjustIds(summaryDetails, ids, allWriteOffIds);
        }
        logger.info("allWriteOffIds1 + " + allWriteOffIds.toString());
        // 获取所有ids，更新冲销标记内容
        updateAndSaveDate(fields, detailModelEntityNumber, allWriteOffIds, analysisModel, executorLog);
        logger.info("OnceWriteOffAction end");
    }

    /**
     * 判断是否是业务方案(非业务方案：返回null)，如果是业务方案 根据业务方案中业务规则的匹配，得到子执行日志id
     *
     * @param writeOffType 调整 规则
     * @param businessId 业务规则或者调整单id
     * @param executionLogId 执行日志id
     * @return 子执行日志id
     */
    private Set<Long> whetherBusinessPlan(final char writeOffType, final Long businessId, final Long executionLogId) {
        // The result set is created before the early returns, but it is returned only on the
        // business-plan path.
        final Set<Long> ruleExecutionLogIds = new HashSet<>(10);
        // 业务调整为非业务方案
        if ('2' == writeOffType) {
            return null;
        }
        // The execution log is read without a null check, and its business_plan reference alone
        // decides whether sub-log filtering applies.
        final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(executionLogId, "pa_executionlog");
        final DynamicObject businessPlanObj = dynamicObject.getDynamicObject("business_plan");
        // 非业务方案
        if (Objects.isNull(businessPlanObj)) {
            // A log without a business plan returns null, meaning no sub-log filter.
            return null;
        }
        final Set<Long> ruleIds = new HashSet<>(10);
        final DynamicObject business = BusinessDataServiceHelper.loadSingleFromCache(businessId, "pa_businessrule");
        final DynamicObjectCollection dyCol = business.getDynamicObjectCollection("stepentry");
        // Each step entry adds one id: the derivation model id when cardhandletype is "A",
        // otherwise the share model id.
        for (final DynamicObject entryObj : dyCol) {
            final String handleType = (String)entryObj.get("cardhandletype");
            final Long ruleId = "A".equals(handleType) ? (Long)entryObj.get("cardderivationmodel_id") : (Long)entryObj.get("cardsharemodel_id");
            ruleIds.add(ruleId);
        }
        // 查询执行日志包含业务规则id的子执行日志
        final QFilter filter = new QFilter("execution_logpk", "=", executionLogId);
        filter.and("rule_pk", "in", ruleIds);
        final DynamicObjectCollection ruleExecLogCol = QueryServiceHelper.query("pa_ruleexeclog", "id", filter.toArray());
        for (final DynamicObject dyo : ruleExecLogCol) {
            ruleExecutionLogIds.add(dyo.getLong("id"));
        }
        return ruleExecutionLogIds;
    }

    /**
     * 判断本次执行日志是否包含发生联动冲销的明细，如果有查询出需联动的调整明细id
     *
     * @param summaryDetails 联动信息
     * @param ids 当前冲销范围的明细id
     * @param allWriteOffIds 进行更新的数据范围
     */
    private void checkAndFindAdjustIds(final List<ModelTableSummaryDetailMappingDTO> summaryDetails, final List<Long> ids, final List<Long> allWriteOffIds) {
        // A mapping is skipped when all its details are in ids or its first detail is. Otherwise
        // details are taken in list order up to the first one found in ids. For example, detailIds
        // [21,22,11,23] with 11 in ids adds 21 and 22 and stops at 11, so 23 is never examined.
        final Set<Long> adjustId = new HashSet<>(10);
        for (final ModelTableSummaryDetailMappingDTO dto : summaryDetails) {
            final List<Long> detailIds = dto.getDetailIds();
            // 全部包含或第一个明细已在ids中时不是联动
            if (ids.containsAll(detailIds) || ids.contains(detailIds.get(0))) {
                continue;
            }
            for (final Long detailId : detailIds) {
                if (ids.contains(detailId)) {
                    break;
                }
                adjustId.add(detailId);
            }
        }
        // The ids collected here only seed the lookup, and what gets appended is the expanded set
        // from selectAdjustDataId.
        allWriteOffIds.addAll(selectAdjustDataId(adjustId));
    }

    /**
     * 找出联动冲销对应的调整数据id
     *
     * @param adjustId 需联动调整的明细数据 id
     * @return 联动导致冲销的调整数据对应明细的id集合
     */
    private Set<Long> selectAdjustDataId(final Set<Long> adjustId) {
        // Two hops over pa_adexecdetail: target_pk in adjustId gives source_pk values, then every
        // row with those sources gives its target_pk. For example, adjustId {21} with rows (7→21)
        // and (7→30) returns {21,30}, which includes the input id itself.
        final Set<Long> allAdjustDataId = new HashSet<>(10);
        // Returning early here and after the first hop avoids running an in-filter with an empty
        // list.
        if (adjustId.isEmpty()) {
            return allAdjustDataId;
        }
        // 通过联动的调整数据id找到对应业务数据
        final Set<Long> sourceIds = new HashSet<>(10);
        final QFilter detailFilter = new QFilter("target_pk", "in", adjustId);
        final Map<Object, DynamicObject> dynamicObjectMap =
                BusinessDataServiceHelper.loadFromCache("pa_adexecdetail", "source_pk", new QFilter[]{detailFilter});
        for (final DynamicObject dynamicObject : dynamicObjectMap.values()) {
            sourceIds.add(dynamicObject.getLong("source_pk"));
        }
        if (sourceIds.isEmpty()) {
            return allAdjustDataId;
        }
        // 通过对应业务数据找到一起调整的其他数据id
        final QFilter sourceFilter = new QFilter("source_pk", "in", sourceIds);
        final Map<Object, DynamicObject> dynamicObjectMapDetail =
                BusinessDataServiceHelper.loadFromCache("pa_adexecdetail", "target_pk", new QFilter[]{sourceFilter});
        for (final DynamicObject dynamicObject : dynamicObjectMapDetail.values()) {
            allAdjustDataId.add(dynamicObject.getLong("target_pk"));
        }
        return allAdjustDataId;
    }

    /**
     * 更新数据对应的冲销状态，保存数据，保存调整数据
     *
     * @param fields 字段
     * @param entityNumber 实体名称
     * @param allWriteOffIds 需要更新的数据id集合
     * @param analysisModel 分析模型信息
     * @param executorLog 本次执行日志信息
     */
    private void updateAndSaveDate(final String fields, final String entityNumber, final List<Long> allWriteOffIds, final DynamicObject analysisModel,
        final ExecutorLog executorLog) {
        final QFilter filterId = new QFilter("id", "in", allWriteOffIds);
        // The rows are loaded as full entities, not queried, because they are saved back after
        // processing.
        final DynamicObject[] dys = BusinessDataServiceHelper.load(entityNumber, fields, new QFilter[]{filterId});
        if (dys.length == 0) {
            final String msg = ResManager.loadKDString("冲销数据为空，不执行冲销操作", "OnceWriteOffAction_5", "fi-pa-business");
            executorLog.setRemarkInfo(msg);
            executorLog.setLevitationMessage(msg);
            logger.error(msg);
            throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
        }
        // The model's measure list tells processCommonMeasures which measure fields to handle when
        // it builds the write-off rows.
        final List<String> measureList = PAExecutorHelper.getMeasureListByModel(analysisModel);
        // writeOffs and adjustIds start empty and are filled by processCommonMeasures, which also
        // gets the current execution log id.
        final List<DynamicObject> writeOffs = new ArrayList<>(dys.length);
        final Set<Long> adjustIds = new HashSet<>();
        // 处理明细结果数据中的基础信息
        // 生成冲销明细数据
        // 查询冲销数据对应的调整id
        PAExecutorHelper.processCommonMeasures(entityNumber, fields, dys, measureList, writeOffs, adjustIds, executorLog.getLogId());
        // 处理调整占用状态
        logger.info("adjustIds " + adjustIds.toString());
        // Only the adjustment ids found by the helper are passed on, and the returned entities
        // carry the changed occupation status that is saved next.
        final DynamicObject[] adjustDys = PAExecutorHelper.processAdjustStatus(entityNumber, adjustIds);
        // Saves run in this order: adjustment status, then the new write-off rows, then the
        // original rows. Saving dys last persists whatever the helper set on them.
        SaveServiceHelper.save(adjustDys);
        // 保存数据
        SaveServiceHelper.save(writeOffs.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(dys);

        // Summarizing runs only after the saves, and it is given the model's own id rather than
        // the id read from the rule or bill.
        summaryData(writeOffs, analysisModel.getLong("id"));
    }

    /**
     * Returns without calling the handler when no write-off rows were produced; otherwise it gets
     * the handler through getInstance and passes it the saved new rows.
     */
    private void summaryData(List<DynamicObject> writeOffsNewData, Long analysisModelId) {
        if (CollectionUtils.isEmpty(writeOffsNewData)) {
            return;
        }
        // 保存之后调用保存汇总数据接口
        final IDataSummaryHandler instance = IDataSummaryHandler.getInstance();
        instance.summary(writeOffsNewData, analysisModelId);
    }

}
