/*
 * Loads summary and detail rows of an analysis model so that review screens can trace how a
 * summary value was built, and turns rule execution logs and model values into display
 * information. Every loader first reads the model from cache, builds a select list from the
 * model's dimension entries plus fixed columns, and queries the summary or detail entity derived
 * from the model's table number. getAllOrderlyDetailsOfSummaryId produces a list ordered newest
 * first. The three split methods then divide that list into previous-step, current-step and
 * next-step details by createstamp. The rule methods follow an execution log to its business rule
 * and step, and copy step settings into DTOs.
 */
package kd.fi.pa.review;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.enums.DataReviewRuleTypeEnum;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.review.dto.PADerivationRuleInfoDTO;
import kd.fi.pa.review.dto.PAShareRuleInfoDTO;
import kd.fi.pa.utils.AnalysisModelUtil;

/**
 * Holds only static helpers and no shared state. Each loader reads the analysis model again by id
 * and throws KDBizException when it is missing.
 */
public class DataReviewHelper {

    /**
     * 筛选出来数值不为0
     *
     * @param modelId       分析模型id
     * @param summaryId     汇总数据id
     * @param measureNumber 度量维度number
     * @return 按createstamp倒序排列的明细数据
     * @description 获取某条汇总数据下所有明细
     */
    public static List<DynamicObject> getAllOrderlyDetailsOfSummaryId(Long modelId, Long summaryId, String measureNumber) {
        // The model supplies both the dimension list used for the select fields and the table
        // number that names the detail entity.
        DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        if (anaModel == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型不存在,模型id为 : %s", "PADataReviewBuilder_10", "fi-pa-business", new Object[0]), modelId));
        }
        // Each field is appended with a trailing comma, and the measure is appended last without
        // one. For dimensions a and b and measure m this gives
        // "id,a,b,datastatus,createstamp,importbatch,execlogid,subexeclogid,summaryid,execparentbillid,m".
        StringBuilder selectFieldStr = new StringBuilder();
        selectFieldStr.append("id").append(',');
        for (DynamicObject dimensionEntry : anaModel.getDynamicObjectCollection("dimension_entry")) {
            String dimensionNumber = dimensionEntry.getDynamicObject("dimension").getString("number");
            selectFieldStr.append(dimensionNumber).append(',');
        }
        selectFieldStr.append("datastatus").append(',');
        selectFieldStr.append("createstamp").append(',');
        // importbatch is loaded only here, because the split methods below read it to tell
        // imported details from generated ones.
        selectFieldStr.append("importbatch").append(',');
        selectFieldStr.append("execlogid").append(',');
        selectFieldStr.append("subexeclogid").append(',');
        selectFieldStr.append("summaryid").append(',');
        selectFieldStr.append("execparentbillid").append(',');
        // Unlike the other loaders, the measure is appended unconditionally, because the filter
        // below also needs it.
        selectFieldStr.append(measureNumber);
        QFilter summaryIdFilter = new QFilter("summaryid", "=", summaryId);
        // Details whose measure value is zero are dropped, so they never take part in the step
        // splits or in the newest-stamp lookup.
        QFilter measureFilter = new QFilter(measureNumber, "!=", 0);

        // Details live in their own entity, named by buildDetailEntityNumber. Summaries use
        // buildEntityNumber instead.
        String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(anaModel.getString("tablenumber"));
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityNumber
                , selectFieldStr.toString()
                , new QFilter[]{summaryIdFilter, measureFilter}, "createstamp desc");
        // An empty result gives a new empty list rather than null, so callers can stream it
        // directly.
        if (CollectionUtils.isEmpty(dynamicObjectMap)) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(dynamicObjectMap.values());
    }

    /**
     * 根据id获取汇总数据(包含所有维度和指定度量)
     *
     * @param modelId        分析模型id
     * @param summaryId      汇总数据id
     * @param measureNumber  指定维度度量number
     * @return 汇总数据
     */
    public static DynamicObject getSummaryById(Long modelId, Long summaryId, String measureNumber) {
        DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        if (anaModel == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型不存在,模型id为 : %s", "PADataReviewBuilder_10", "fi-pa-business", new Object[0]), modelId));
        }
        StringBuilder selectFieldStr = new StringBuilder();
        selectFieldStr.append("id").append(',');
        for (DynamicObject dimensionEntry : anaModel.getDynamicObjectCollection("dimension_entry")) {
            String dimensionNumber = dimensionEntry.getDynamicObject("dimension").getString("number");
            selectFieldStr.append(dimensionNumber).append(',');
        }
        // datastatus is the last fixed field, so the optional measure brings its own leading
        // comma. This way the list never ends in a comma.
        selectFieldStr.append("datastatus");
        if (StringUtils.isNotBlank(measureNumber)) {
            selectFieldStr.append(',').append(measureNumber);
        }

        // The summary row comes from the main model entity, not the detail entity, and is matched
        // on its own id.
        String entityNumber = AnalysisModelUtil.buildEntityNumber(anaModel.getString("tablenumber"));
        return BusinessDataServiceHelper.loadSingleFromCache(entityNumber
                , selectFieldStr.toString()
                , new QFilter[]{new QFilter("id", "=", summaryId)});
    }

    /**
     * 根据id获取明细数据
     *
     * @param modelId       分析模型id
     * @param detailId      明细数据id
     * @param measureNumber 度量number
     * @return 明细数据
     */
    public static DynamicObject getDetailById(Long modelId, Long detailId, String measureNumber) {
        // Wraps the single id in an array and reuses the batch loader, so both return the same
        // field set.
        Collection<DynamicObject> detailsByIds = DataReviewHelper.getDetailsByIds(modelId, new Long[]{detailId}, measureNumber);
        // If nothing comes back, the error carries the requested id. If several rows came back,
        // the first one in the collection is used.
        return detailsByIds.stream().findFirst().orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("明细数据不存在,明细id:%s"
                , "DataReviewHelper_0", "fi-pa-business", new Object[0]), detailId)));
    }

    /**
     * 根据ids获取明细数据
     *
     * @param modelId       分析模型id
     * @param detailIds     明细数据ids
     * @param measureNumber 度量number
     * @return 明细数据
     */
    public static Collection<DynamicObject> getDetailsByIds(Long modelId, Long[] detailIds, String measureNumber) {
        DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        if (anaModel == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型不存在,模型id为 : %s", "PADataReviewBuilder_10", "fi-pa-business", new Object[0]), modelId));
        }
        StringBuilder selectFieldStr = new StringBuilder();
        selectFieldStr.append("id").append(',');
        for (DynamicObject dimensionEntry : anaModel.getDynamicObjectCollection("dimension_entry")) {
            String dimensionNumber = dimensionEntry.getDynamicObject("dimension").getString("number");
            selectFieldStr.append(dimensionNumber).append(',');
        }
        // This field set has no importbatch and no measure filter or ordering, so rows loaded here
        // cannot be passed to the import checks in the split methods.
        selectFieldStr.append("datastatus").append(',');
        selectFieldStr.append("createstamp").append(',');
        selectFieldStr.append("execlogid").append(',');
        selectFieldStr.append("subexeclogid").append(',');
        selectFieldStr.append("summaryid").append(',');
        selectFieldStr.append("execparentbillid");
        if (StringUtils.isNotBlank(measureNumber)) {
            selectFieldStr.append(',').append(measureNumber);
        }
        String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(anaModel.getString("tablenumber"));
        // Returns the values of the loaded map, matched with an "in" filter on the given ids.
        return BusinessDataServiceHelper.loadFromCache(entityNumber
                , selectFieldStr.toString()
                , new QFilter[]{new QFilter("id", "in", detailIds)}).values();
    }

    /**
     * 获取某一条汇总数据下的所有明细数据的主键
     *
     * @param summaryId 汇总数据id
     * @param modelId   分析模型id
     * @return 明细数据主键
     */
    public static Object[] getDetailsBySummaryId(Long summaryId, Long modelId) {
        DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        if (anaModel == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型不存在,模型id为 : %s", "PADataReviewBuilder_10", "fi-pa-business", new Object[0]), modelId));
        }
        String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(anaModel.getString("tablenumber"));
        // Only primary keys are queried, with no sort order, and returned as an Object array. No
        // model fields are loaded.
        return QueryServiceHelper.queryPrimaryKeys(entityNumber, new QFilter[]{new QFilter("summaryid", "=", summaryId)}, null, -1).toArray();
    }

    /**
     * 根据规则号获取产出的所有明细数据(可以获取到当前的明细数据)
     *
     * @param modelId        分析模型id
     * @param parentId       父执行日志id
     * @param subExecLogId   子执行日志id
     * @param measureNumber  度量number
     * @param dataStatusEnum 变化后的数据状态
     * @param excludeIds     要排除的明细id
     * @return 明细数据
     * @description 根据规则号获取产出的所有明细数据
     */
    public static Collection<DynamicObject> getDetailsByExecLogId(Long modelId, Long parentId, Long subExecLogId, String measureNumber, DataStatusEnum dataStatusEnum, Long... excludeIds) {
        DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        if (anaModel == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型不存在,模型id为 : %s", "PADataReviewBuilder_10", "fi-pa-business", new Object[0]), modelId));
        }
        StringBuilder selectFieldStr = new StringBuilder();
        selectFieldStr.append("id").append(',');
        for (DynamicObject dimensionEntry : anaModel.getDynamicObjectCollection("dimension_entry")) {
            String dimensionNumber = dimensionEntry.getDynamicObject("dimension").getString("number");
            selectFieldStr.append(dimensionNumber).append(',');
        }
        selectFieldStr.append("datastatus").append(',');
        selectFieldStr.append("createstamp").append(',');
        selectFieldStr.append("execlogid").append(',');
        selectFieldStr.append("subexeclogid").append(',');
        selectFieldStr.append("summaryid").append(',');
        selectFieldStr.append("execparentbillid");
        if (StringUtils.isNotBlank(measureNumber)) {
            selectFieldStr.append(',').append(measureNumber);
        }

        // A detail must match both the sub execution log and the parent bill id to count as output
        // of the rule run.
        QFilter execLogIdFilter = new QFilter("subexeclogid", "=", subExecLogId);
        QFilter parentIdFilter = new QFilter("execparentbillid", "=", parentId);
        // Only allocation, derivation and adjustment output can be traced. Any other status stops
        // the call before the query is run.
        if (DataStatusEnum.ALLOCATE != dataStatusEnum &&
                DataStatusEnum.DERIVE != dataStatusEnum &&
                DataStatusEnum.ADJUST != dataStatusEnum) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前数据状态类型不支持的有追溯操作 : %s", "DataReviewHelper_1", "fi-pa-business", new Object[0]), dataStatusEnum.getCode()));
        }
        QFilter statusEnumFilter = new QFilter("datastatus", "=", dataStatusEnum.getCode());
        // With no exclusion ids, this filter stays null and occupies the last slot of the filter
        // array. With ids, those details are left out, which lets a caller skip the detail it
        // already shows.
        QFilter excludeIdsFilter = null;
        if (ArrayUtils.isNotEmpty(excludeIds)) {
            excludeIdsFilter = new QFilter("id", "not in", excludeIds);
        }
        String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(anaModel.getString("tablenumber"));
        return BusinessDataServiceHelper.loadFromCache(entityNumber
                , selectFieldStr.toString()
                , new QFilter[]{execLogIdFilter, parentIdFilter, statusEnumFilter, excludeIdsFilter}).values();
    }

    /**
     * @param modelId       分析模型id
     * @param summaryId     汇总数据id
     * @param measureNumber 度量维度number
     * @return 最大的createstamp, 不存在时为-1
     * @description 获取当前汇总数据下非源头、非导入明细最大的createstamp
     */
    public static Long getRecentlyDetailCreateStampOfSummary(Long modelId, Long summaryId, String measureNumber) {
        // Works on the nonzero-measure list sorted newest first, so the first match is the newest
        // generated detail.
        List<DynamicObject> allOrderlyDetailsOfSummaryId = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, summaryId, measureNumber);
        return allOrderlyDetailsOfSummaryId.stream()
                .filter(detail -> {
                    // A detail counts as imported when importbatch is anything other than exactly
                    // the empty string, null included.
                    boolean isImportDetail = !"".equals(detail.getString("importbatch"));
                    // The status is read as an int and narrowed to byte before the code lookup.
                    boolean isSourceDetail = DataStatusEnum.SOURCE == DataStatusEnum.getEnumByCode((byte) detail.getInt("datastatus"));
                    return !isSourceDetail && !isImportDetail;
                })
                .findFirst().map(detail -> detail.getLong("createstamp"))
                .orElse(-1L);
    }

    /**
     * 汇总数据中属于当前明细的所有数据
     *
     * @param allOrderlyDetailsOfSummaryId 所有明细
     * @param currentDetailDatestamp       当前明细最大createstamp
     */
    public static List<DynamicObject> getDetailsByDatestamp(List<DynamicObject> allOrderlyDetailsOfSummaryId, Long currentDetailDatestamp) {
        // Keeps only the details created with exactly the given stamp, which is the set produced
        // together in one step.
        return allOrderlyDetailsOfSummaryId.stream()
                .filter(detail -> detail.getLong("createstamp") == currentDetailDatestamp)
                .collect(Collectors.toList());
    }

    /**
     * 上一步汇总数据下的所有明细数据：当前createstamp之前的非源头明细，以及源头数据(源头状态或导入)
     *
     * @param allOrderlyDetailsOfSummaryId 所有明细
     * @param currentDetailDatestamp       当前明细最大createstamp
     */
    public static List<DynamicObject> getDetailsOfLastStepSummary(List<DynamicObject> allOrderlyDetailsOfSummaryId, Long currentDetailDatestamp) {
        // Source rows have SOURCE status or an import batch. They are collected whatever their
        // stamp, so they always belong to the previous step.
        List<DynamicObject> sourceDetails = allOrderlyDetailsOfSummaryId.stream()
                .filter(detail -> {
                    boolean isImportDetail = !"".equals(detail.getString("importbatch"));
                    boolean isSourceDetail = DataStatusEnum.SOURCE == DataStatusEnum.getEnumByCode((byte) detail.getInt("datastatus"));
                    return isSourceDetail || isImportDetail;
                }).collect(Collectors.toList());
        // These ids keep source rows out of the earlier-stamp list, so no row is added twice.
        List<Long> sourceDetailIds = sourceDetails.stream()
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        // The comparison is strictly less, so rows of the current stamp are excluded.
        List<DynamicObject> notSourceDetailBeforeCurrentSummary = allOrderlyDetailsOfSummaryId.stream()
                .filter(detail -> detail.getLong("createstamp") < currentDetailDatestamp)
                .filter(detail -> !sourceDetailIds.contains(detail.getLong("id")))
                .collect(Collectors.toList());
        // The result lists the earlier generated rows first, in input order, then every source
        // row. Example with current 300 and rows A 300 derive, B 200 derive, C 100 source: the
        // result is [B, C].
        List<DynamicObject> remainDetails = new ArrayList<>();
        if (!CollectionUtils.isEmpty(notSourceDetailBeforeCurrentSummary)) {
            remainDetails.addAll(notSourceDetailBeforeCurrentSummary);
        }
        remainDetails.addAll(sourceDetails);
        return remainDetails;
    }

    /**
     * 获取下一步汇总中，属于当前明细数据的所有生成数据
     *
     * @param allOrderlyDetailsOfSummaryId 所有明细
     * @param currentDetailDatestamp       当前明细最大createstamp
     */
    public static List<DynamicObject> getDetailsOfNextStepSummary(List<DynamicObject> allOrderlyDetailsOfSummaryId, Long currentDetailDatestamp) {
        // The comparison is strictly greater, and source or imported rows are excluded even when
        // newer. Example with current 200 and rows A 300 derive, B 400 source: the result is [A].
        return allOrderlyDetailsOfSummaryId.stream()
                .filter(detail -> detail.getLong("createstamp") > currentDetailDatestamp)
                .filter(detail -> {
                    boolean isImportDetail = !"".equals(detail.getString("importbatch"));
                    boolean isSourceDetail = DataStatusEnum.SOURCE == DataStatusEnum.getEnumByCode((byte) detail.getInt("datastatus"));
                    return !isSourceDetail && !isImportDetail;
                }).collect(Collectors.toList());
    }

    /**
     * @param model 分析模型
     * @return java.util.Map<kd.fi.pa.enums.DimensionNecessityEnum, kd.bos.dataentity.entity.DynamicObject>
     * @description 按维度必要性获取维度
     */
    public static Map<DimensionNecessityEnum, DynamicObject> getDimensionNecessityMap(DynamicObject model) {
        Map<DimensionNecessityEnum, DynamicObject> dimensionNecessityEnumDyMap = new HashMap<>(3);

        DynamicObjectCollection dimensionEntries = model.getDynamicObjectCollection("dimension_entry");
        // Entries whose necessity code has no enum are skipped. If two entries share a necessity,
        // the later one in entry order replaces the earlier.
        for (DynamicObject dimensionEntry : dimensionEntries) {
            DynamicObject dimension = dimensionEntry.getDynamicObject("dimension");
            DimensionNecessityEnum necessityEnum = DimensionNecessityEnum.getEnum(dimensionEntry.getString("necessity_dim"));
            if (necessityEnum != null) {
                dimensionNecessityEnumDyMap.put(necessityEnum, dimension);
            }
        }

        return dimensionNecessityEnumDyMap;
    }

    /**
     * 根据执行日志获取派生规则信息
     *
     * @param ruleExecLogId 执行日志ID
     * @return kd.fi.pa.review.dto.PADerivationRuleInfoDTO 派生规则信息
     */
    public static PADerivationRuleInfoDTO getDerivationRuleInfoByExeLogId(Long ruleExecLogId) {
        PADerivationRuleInfoDTO paDerivationRuleInfoDTO = new PADerivationRuleInfoDTO();

        // The log's rule_pk serves twice: to find the business rule that holds the step, and as
        // the id of the derivation rule itself.
        DynamicObject ruleExecLog = BusinessDataServiceHelper.loadSingleFromCache(ruleExecLogId, "pa_ruleexeclog");
        Tuple<Long, String> businessRuleIdAndName = getBusinessRuleIdAndName(ruleExecLog.getLong("rule_pk")
                , ruleExecLog.getString("rule_type"));
        paDerivationRuleInfoDTO.setBusinessRuleId(businessRuleIdAndName.item1);
        paDerivationRuleInfoDTO.setBusinessRuleName(businessRuleIdAndName.item2);

        DynamicObject derivationStep = BusinessDataServiceHelper.loadSingleFromCache(ruleExecLog.getLong("rule_pk")
                , "pa_derivationrule");

        // The derivation mode decides which of the branches below fills the source and target
        // dimension lists.
        DerivationTypeEnum derivationModeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationStep.getString("derivationmode"));
        paDerivationRuleInfoDTO.setDerivationModeEnum(derivationModeEnum);

        switch (derivationModeEnum) {
            case DERIVATION_MAPPING_TABLE:
                // For a mapping table, the mappingmaptype string is used as the key of the entity
                // object that serves as source base data.
                DynamicObject baseDataObject = BusinessDataServiceHelper.loadSingleFromCache(derivationStep.getString("mappingmaptype"), "bos_entityobject");
                paDerivationRuleInfoDTO.setSourceBaseData(baseDataObject);

                // Dimension ids are taken from each row's mt_source in row order and loaded
                // together through PADimensionHelper.
                List<DynamicObject> mtSourceDimensions = PADimensionHelper.loadDimensionFromCache(derivationStep.getDynamicObjectCollection("mt_source_entryentity").stream()
                        .map(entry -> entry.getDynamicObject("mt_source").getLong("id"))
                        .toArray());
                paDerivationRuleInfoDTO.setSourceDimensionList(mtSourceDimensions);

                List<DynamicObject> mtTargetDimensions = PADimensionHelper.loadDimensionFromCache(derivationStep.getDynamicObjectCollection("mt_target_entryentity").stream()
                        .map(entry -> entry.getDynamicObject("mt_target").getLong("id"))
                        .toArray());
                paDerivationRuleInfoDTO.setTargetDimensionList(mtTargetDimensions);
                break;
            case DERIVATION_MAPPING_RELATIONSHIP:
                // A mapping relationship step stores the relationship object instead of base data,
                // and reads its dimensions from the source and target field entries.
                paDerivationRuleInfoDTO.setMappingRelationship(derivationStep.getDynamicObject("mappingrelationship"));

                List<DynamicObject> sourceFieldDimensions = PADimensionHelper.loadDimensionFromCache(derivationStep.getDynamicObjectCollection("source_entryentity").stream()
                        .map(entry -> entry.getDynamicObject("sourcefield").getLong("id"))
                        .toArray());
                paDerivationRuleInfoDTO.setSourceDimensionList(sourceFieldDimensions);

                List<DynamicObject> targetFieldDimensions = PADimensionHelper.loadDimensionFromCache(derivationStep.getDynamicObjectCollection("target_entryentity").stream()
                        .map(entry -> entry.getDynamicObject("targetfield").getLong("id"))
                        .toArray());
                paDerivationRuleInfoDTO.setTargetDimensionList(targetFieldDimensions);
                break;
            // Any other mode leaves only the business rule id, name and mode set on the DTO.
            default:
                break;
        }

        return paDerivationRuleInfoDTO;
    }

    /**
     * 根据执行日志获取分摊规则信息
     *
     * @param ruleExecLogId 执行日志ID
     * @return kd.fi.pa.review.dto.PAShareRuleInfoDTO 分摊规则信息
     */
    public static PAShareRuleInfoDTO getShareRuleInfoByExeLogId(Long ruleExecLogId) {
        PAShareRuleInfoDTO paShareRuleInfoDTO = new PAShareRuleInfoDTO();

        // Follows the same path as the derivation lookup, but loads the step from the share rule
        // entity.
        DynamicObject ruleExecLog = BusinessDataServiceHelper.loadSingleFromCache(ruleExecLogId, "pa_ruleexeclog");
        Tuple<Long, String> businessRuleIdAndName = getBusinessRuleIdAndName(ruleExecLog.getLong("rule_pk")
                , ruleExecLog.getString("rule_type"));
        paShareRuleInfoDTO.setBusinessRuleId(businessRuleIdAndName.item1);
        paShareRuleInfoDTO.setBusinessRuleName(businessRuleIdAndName.item2);

        DynamicObject shareStep = BusinessDataServiceHelper.loadSingleFromCache(ruleExecLog.getLong("rule_pk")
                , "pa_sharerulenew");

        // receiverule selects the share type, and the type decides which receive details are
        // copied.
        ShareTypeEnum shareTypeEnum = ShareTypeEnum.getShareTypeEnum(shareStep.getString("receiverule"));
        paShareRuleInfoDTO.setShareTypeEnum(shareTypeEnum);

        switch (shareTypeEnum) {
            case SHARE_SUBJECT:
                // Subject-based sharing only needs the measure; no ratio maps are parsed.
                paShareRuleInfoDTO.setMeasure(shareStep.getDynamicObject("measure"));
                break;
            case SHARE_FACTOR:
                paShareRuleInfoDTO.setShareFactor(shareStep.getDynamicObject("sharefactor"));

                // Each flex row holds a JSON object in subvalue_tag. Parsing into LinkedHashMap
                // keeps the key order of that JSON.
                List<Map<String, Object>> receiveDimensionRatioMap = shareStep.getDynamicObjectCollection("savesubflexdata").stream()
                        .map(entry -> JSON.parseObject(entry.getString("subvalue_tag"), new TypeReference<LinkedHashMap<String, Object>>() {
                        }))
                        .collect(Collectors.toList());

                paShareRuleInfoDTO.setReceiveDimensionRatioMap(receiveDimensionRatioMap);
                break;
            case SHARE_FIXED:
                // Fixed sharing parses the same ratio rows as factor sharing but sets no share
                // factor.
                List<Map<String, Object>> fixedReceiveDimensionRatioMap = shareStep.getDynamicObjectCollection("savesubflexdata").stream()
                        .map(entry -> JSON.parseObject(entry.getString("subvalue_tag"), new TypeReference<LinkedHashMap<String, Object>>() {
                        }))
                        .collect(Collectors.toList());

                paShareRuleInfoDTO.setReceiveDimensionRatioMap(fixedReceiveDimensionRatioMap);
                break;
            default:
                break;
        }

        // The sender conditions are filled for every share type, after the switch. Each tuple
        // holds the dimension, the combo field and the dimension value of one send entry.
        List<ThreeTuple<DynamicObject, String, String>> sendDimensionConditions = shareStep.getDynamicObjectCollection("sendentryentity").stream()
                .map(entry -> new ThreeTuple<>(entry.getDynamicObject("senddimension"), entry.getString("combofield"), entry.getString("dimensionvalue")))
                .collect(Collectors.toList());
        paShareRuleInfoDTO.setSendDimensionInfos(sendDimensionConditions);

        // The receiver conditions come from the receive entries in the same dimension, combo and
        // value shape.
        List<ThreeTuple<DynamicObject, String, String>> receiveDimensionConditions = shareStep.getDynamicObjectCollection("receiveentryentity").stream()
                .map(entry -> new ThreeTuple<>(entry.getDynamicObject("receivedimension"), entry.getString("comboreceive"), entry.getString("receivedimvalue")))
                .collect(Collectors.toList());
        paShareRuleInfoDTO.setReceiveDimensionInfos(receiveDimensionConditions);
        return paShareRuleInfoDTO;
    }

    /**
     * 根据业务规则主键和类型获取业务规则的ID和名称
     *
     * @param businessRulePkId 业务规则主键
     * @param ruleType         业务规则类型
     * @return 业务规则ID和名称
     */
    private static Tuple<Long, String> getBusinessRuleIdAndName(Long businessRulePkId, String ruleType) {
        // The rule type code picks which card field of the business rule's step entries must
        // reference the step's primary key.
        DataReviewRuleTypeEnum dataReviewRuleTypeEnum = DataReviewRuleTypeEnum.getEnumByCode(ruleType);

        QFilter qfilter;
        switch (dataReviewRuleTypeEnum) {
            case DERIVATION:
                qfilter = new QFilter("stepentry.cardderivationmodel.id", "=", businessRulePkId);
                break;
            case SHARE:
                qfilter = new QFilter("stepentry.cardsharemodel.id", "=", businessRulePkId);
                break;
            default:
                // Types other than derivation and share have no card field to match, so they are
                // rejected.
                throw new KDBizException("error DataReviewRuleTypeEnum");
        }
        DynamicObject businessRule = BusinessDataServiceHelper.loadSingleFromCache("pa_businessrule", qfilter.toArray());
        // The business rule's own id and name are returned, not those of the step.
        return new Tuple<>(businessRule.getLong("id"), businessRule.getString("name"));
    }

    /**
     * 传明细数据，转换为对应维度值
     *
     * @param dimension 维度
     * @param modelData 明细数据
     */
    public static String translateDataValueToDimensionValue(DynamicObject dimension, DynamicObject modelData) {

        String dimensionNumber = dimension.getString("number");
        // The dimension type decides how the stored field is turned into text.
        DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));

        switch (dimensionTypeEnum) {
            case DATABASE:
                String baseDataSourceNumber = dimension.getDynamicObject("dimensionsource").getString("number");
                DynamicObject baseData = modelData.getDynamicObject(dimensionNumber);
                // Base data from bd_accountview shows its fullname, other base data shows name,
                // and an empty field gives "".
                if ("bd_accountview".equals(baseDataSourceNumber)) {
                    return baseData == null ? "" : baseData.getString("fullname");
                } else {
                    return baseData == null ? "" : baseData.getString("name");
                }
            case ASSISTANTDATA:
                DynamicObject assistantData = modelData.getDynamicObject(dimensionNumber);
                return assistantData == null ? "" : assistantData.getString("name");
            case DATE:
                // A new formatter is created on each call, so no SimpleDateFormat instance is
                // shared between threads.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = modelData.getDate(dimensionNumber);
                return date == null ? "" : simpleDateFormat.format(date);
            case DENUMS:
                String enumValue = modelData.getString(dimensionNumber);
                DynamicObjectCollection entryEntityEnums = dimension.getDynamicObjectCollection("entryentityenums");
                // The stored value is compared with each enum entry's value, and the title of the
                // first match is returned, or "" when none matches.
                return entryEntityEnums.stream()
                        .filter(entry -> entry.getString("value").equals(enumValue))
                        .map(entry -> entry.getString("title"))
                        .findFirst()
                        .orElse("");
            default:
                // Other dimension types return the stored field as a plain string.
                return modelData.getString(dimensionNumber);
        }
    }

}
