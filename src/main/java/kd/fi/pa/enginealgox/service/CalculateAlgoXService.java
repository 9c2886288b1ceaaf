/*
 * Computes measure values for a profitability-analysis model as one AlgoX job and writes each
 * result row through the DTO's update output. execute runs check, opens a session, lets process
 * and pretreatmentSumData build the job, then commits it with a two-hour limit. Model rows are
 * filtered by collect status, org, period and allocation-rule receiver orgs, left-joined to
 * periods of the same period type, grouped with the period dimension swapped for periodyear,
 * reduced per group, then mapped to the update row layout. buildModel hands one copied param map
 * first to processRuleOrg and then to processModelQFilter, so their call order matters.
 */
package kd.fi.pa.enginealgox.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DbOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.enginealgox.constant.BusinessAlgoXConstant;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.calculate.CalculateSumGroupReduceFunction;
import kd.fi.pa.enginealgox.model.business.CalculateBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.helper.PAExecutorHelper;

public class CalculateAlgoXService {

    private static final Log logger = LogFactory.getLog(CalculateAlgoXService.class);

    /**
     * Fully qualified class name, passed as the algo key of both OrmInputs built in this class.
     */
    private static final String ALGO_KEY = CalculateAlgoXService.class.getName();

    /**
     * Convenience overload that wraps the manager in a CalculateBusinessDTO before running the
     * same flow.
     */
    public void execute(ConfigDTOManager configDTOManager) {
        execute(new CalculateBusinessDTO(configDTOManager));
    }

    public void execute(CalculateBusinessDTO calculateBusinessDTO) {
        logger.info("[FI-PA]AlgoXExecute CalculateAlgoXService execute begin!");
        // 1.校验快速通道
        if (!check(calculateBusinessDTO)) {
            // A failed check ends the run quietly: no session is created and the end log line is
            // not written.
            return;
        }
        // 2.创建AlgoX会话
        JobSession jobSession = AlgoX.createSession("pa_business_calculate",
            ResManager.loadKDString("盈利能力分析业务处理-计算",
                "CalculateAlgoXService_0", "fi-pa-business"));
        // 3.会话运行
        process(jobSession, calculateBusinessDTO);
        // 4.提交提交
        jobSession.commit(2, TimeUnit.HOURS);
        logger.info("[FI-PA]AlgoXExecute CalculateAlgoXService execute end!");
    }


    /**
     * 校验快速通道
     * @param calculateBusinessDTO
     * @return
     */
    private boolean check(CalculateBusinessDTO calculateBusinessDTO) {
        String periodSourceNumber = calculateBusinessDTO.getPeriodSourceNumber();
        List<String> calMeaNumberList = calculateBusinessDTO.getCalMeaNumberList();
        // 校验各项参数，只要有一项校验不通过，则返回false
        if (StringUtils.isEmpty(periodSourceNumber)) {
            return false;
        }
        // A non-empty source other than bd_period also stops the run, because the period join and
        // the period filters below read bd_period only.
        if (!StringUtils.equals("bd_period", periodSourceNumber)) {
            return false;
        }
        // Without at least one calculation measure there is nothing for the group reduce to
        // compute, so null and empty lists both stop the run.
        if (calMeaNumberList == null || calMeaNumberList.isEmpty()) {
            return false;
        }
        logger.info("[FI-PA]AlgoXExecute CalculateAlgoXService check success!");
        return true;
    }

    /**
     * 处理
     * @param jobSession 会话
     * @param calculateBusinessDTO 计算业务DTO
     */
    private void process(JobSession jobSession, CalculateBusinessDTO calculateBusinessDTO) {
        // 1. 预处理取数
        DataSetX modelDataSetX = pretreatmentSumData(jobSession, calculateBusinessDTO);
        // 2.数据转换
        DataSetX updateModelResultDataSetX = modelDataSetX.map(new BasicResultMapFunction(
                modelDataSetX.getRowMeta(), calculateBusinessDTO.getUpdateModelRowMeta()));
        // 3.输出（启动会话）
        DbOutput updateModelDbOutput = calculateBusinessDTO.getUpdateModelDbOutput();
        // The mapped rows go to the DTO's update output; the session commit in execute runs the
        // job.
        updateModelResultDataSetX.output(updateModelDbOutput);
    }


    /**
     * 预处理取数
     * @param jobSession
     * @param calculateBusinessDTO
     * @return
     */
    private DataSetX pretreatmentSumData(JobSession jobSession,
        CalculateBusinessDTO calculateBusinessDTO) {
        // 1.预处理取数-取模型发布表（按期间展开计算】
        AnalysisModelConfigDTO modelConfigDTO = calculateBusinessDTO.getModelConfigDTO();
        // Model rows come from the model entity, limited to collected rows and the org, period and
        // rule-org conditions built in buildModel.
        OrmInput modelOrmInput = buildModel(calculateBusinessDTO);
        DataSetX modelDataSetX = jobSession.fromInput(modelOrmInput);// 会话(jobSession)取数
        //2.预处理取数-取期间表
        OrmInput periodOrmInput = buildPeriod(calculateBusinessDTO);
        // The left join keeps model rows without a matching period id, and the select carries
        // every field of both sides, so periodyear is present for grouping. Grouping swaps the
        // period dimension for periodyear, e.g. dimensions [org, period, product] with period
        // number period group by [org, periodyear, product]. The reduce function then gets the
        // joined row meta plus the measure list and the measure and attribute mappings.
        DataSetX periodDataSetX = jobSession.fromInput(periodOrmInput);
        //3.源数据
        DataSetX joinDataSetX = modelDataSetX.leftJoin(periodDataSetX)
                .on(calculateBusinessDTO.getPeriodNumber(), "periodid")
                .select(modelDataSetX.getRowMeta().getFieldNames(),
                        periodDataSetX.getRowMeta().getFieldNames());
        // 4.盈利能力分析的计算 【按维度/计算期间/(年)分组】
        return joinDataSetX
                .groupBy(processGroupFields(modelConfigDTO.getModelDimensionNumberList(),
                        calculateBusinessDTO.getPeriodNumber(),
                        "periodyear"))
                .reduceGroup(new CalculateSumGroupReduceFunction(joinDataSetX.getRowMeta(),
                        calculateBusinessDTO.getCalMeaNumberList(),
                        calculateBusinessDTO.getCalMeaMappingMap(),
                        calculateBusinessDTO.getCalAttrMappingMap()));
    }

    /**
     * 建模型
     * @param calculateBusinessDTO
     * @return
     */
    private OrmInput buildModel(CalculateBusinessDTO calculateBusinessDTO) {
        AnalysisModelConfigDTO modelConfigDTO = calculateBusinessDTO.getModelConfigDTO();
        LogConfigDTO logConfigDTO = calculateBusinessDTO.getLogConfigDTO();
        // 基础参数
        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        Map<String, Object> paramMap = logConfigDTO.getParamMap();
        Long periodTypeId = calculateBusinessDTO.getPeriodTypeId();
        List<String> calMeaAttrNumberList = calculateBusinessDTO.getCalMeaAttrNumberList();
        // 构建ormInput 参数
        String modelEntityNumber = modelConfigDTO.getModelEntityNumber();
        String fields = processModelFields(analysisModel);//排除存储字段（嵌套子表）
        // 业务单元处理
        Map<String, Object> newParamMap = new HashMap<>(paramMap.size());
        newParamMap.putAll(paramMap);
        QFilter orgFilter = processRuleOrg(logConfigDTO, analysisModel, newParamMap);
        // Must run after processRuleOrg: once that method has removed org_field from the copy, the
        // ORG branch here reads null for the org value.
        QFilter qFilter = processModelQFilter(newParamMap, analysisModel, periodTypeId,
            calMeaAttrNumberList);
        // 规则关联授权时规则的组织过滤
        if (null != orgFilter) {
            // The rule org filter is ANDed onto the collect-status, org and period conditions, so
            // it narrows the rows read.
            qFilter = qFilter.and(orgFilter);
        }
        return new OrmInput(ALGO_KEY, modelEntityNumber, fields, qFilter.toArray());
    }

    /**
     * 处理业务单元
     * @param logConfigDTO
     * @param analysisModel
     * @param paramMap
     * @return
     */
    private QFilter processRuleOrg(LogConfigDTO logConfigDTO,
        DynamicObject analysisModel,
        Map<String, Object> paramMap) {
        // 全局组织
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection(
            "dimension_entry");
        // Only the first dimension entry marked with ORG necessity is used as the org dimension.
        DynamicObject orgDynamicObject = dimensionEntry.stream()
            .filter(dy -> StringUtils.equals(DimensionNecessityEnum.ORG.getCode(),
                dy.getString("necessity_dim"))).findFirst()
            .orElse(null);
        // A model with no org dimension gets no rule org filter.
        if (orgDynamicObject == null) {
            return null;
        }
        String orgNumber = orgDynamicObject.getDynamicObject("dimension")
            .getString("number");
        // Selects the rule runs of this execution log whose rule_type is B; their rule_pk values
        // are the rules to inspect.
        QFilter executeLogFilter = new QFilter("execution_logpk", "=",
            logConfigDTO.getLogId());
        QFilter ruleTypeFilter = new QFilter("rule_type", "=", "B");
        // 规则集合
        Set<Object> idSet = new HashSet<>(10);
        try (DataSet ruleIdDataSet = QueryServiceHelper.queryDataSet(
            "CalculateAlgoXService.processRuleOrg",
            "pa_ruleexeclog", "rule_pk",
            new QFilter[]{executeLogFilter, ruleTypeFilter},
            null)) {
            for (Row row : ruleIdDataSet) {
                // The set collapses rule ids that appear in several log rows, so each rule is
                // loaded once.
                idSet.add(row.getLong("rule_pk"));
            }
        }
        // No matching rule runs means no extra org condition.
        if (idSet.isEmpty()) {
            return null;
        }
        // 查询分摊规则
        Map<Object, DynamicObject> shareRuleMap =
            BusinessDataServiceHelper.loadFromCache(idSet.toArray(new Object[0]),
                "pa_sharerulenew");
        if (shareRuleMap == null || shareRuleMap.isEmpty()) {
            return null;
        }
        // The chain starts from the org value that remove takes out of the copied map; receiver
        // filters are ORed onto it below.
        QFilter orgFilter = PAExecutorHelper.processCommonFilter(null, orgNumber,
            paramMap.remove("org_field"));
        // 遍历分摊规则
        for (DynamicObject allocationRuleDy : shareRuleMap.values()) {
            DynamicObjectCollection receiverEntry =
                allocationRuleDy.getDynamicObjectCollection("receiveentryentity");
            // 判断生成接收维度
            for (DynamicObject receiverDynamicObject : receiverEntry) {
                String orgDimNumber = receiverDynamicObject
                    .getDynamicObject("receivedimension")
                    .getString("number");
                if (!StringUtils.equals(orgNumber, orgDimNumber)) {
                    continue;
                }
                // 配置授权是否组织
                String type = receiverDynamicObject.getString("receivedimtype");
                String receiveCondition = receiverDynamicObject.getString("comboreceive");
                String idStr = receiverDynamicObject.getString("receivedimid");
                String valueStr = receiverDynamicObject.getString("receivedimvalue");
                String text = receiverDynamicObject.getString("receivedimensiontext_tag");
                String value = "";
                FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(receiveCondition);
                // Only IN and NOT_IN conditions resolve a dimension value from the type, text, id
                // and value strings; for other conditions value stays at its initial empty string.
                if (conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN) {
                    value = ModelUtil.getDimValue(type, text, idStr, valueStr);
                }
                QFilter receiverOrgFilter = ModelUtil.getDimQFilter(type, orgDimNumber, null,
                    receiveCondition, value);
                if (orgFilter != null) {
                    // Results accumulate as newest OR previous, e.g. base B with rules giving R1
                    // then R2 yields R2 or (R1 or B).
                    orgFilter = receiverOrgFilter.or(orgFilter);
                } else {
                    orgFilter = receiverOrgFilter;
                }
                break;
            }
        }
        // May be the base org filter alone when no rule has a receiver entry on the org dimension.
        return orgFilter;
    }

    /**
     * 建期间表
     * @param calculateBusinessDTO pojo
     * @return
     */
    private OrmInput buildPeriod(CalculateBusinessDTO calculateBusinessDTO) {
        Long periodTypeId = calculateBusinessDTO.getPeriodTypeId();
        QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
        // Reads every period of the requested period type, aliasing id as periodid, the join key
        // used in pretreatmentSumData.
        return new OrmInput(ALGO_KEY, "bd_period",
            "id periodid,periodnumber,periodyear,periodquarter", new QFilter[]{periodTypeFilter});
    }

    /**
     * 模型表所有字段（排除嵌套分录）
     * @param analysisModel
     * @return
     */
    private String processModelFields(DynamicObject analysisModel) {
        // 模型表所有字段
        List<String> fieldList = ModelUtil.getModelFieldList(analysisModel);
        return String.join(",", fieldList);
    }


    /**
     * 模型取数过滤
     * @param paramMap
     * @param analysisModel
     * @return
     */
    private QFilter processModelQFilter(Map<String, Object> paramMap,
        DynamicObject analysisModel, Long periodTypeId,
        List<String> calMeaAttrNumberList) {
        // 过滤 - 采集状态
        QFilter qFilter = new QFilter("collectstatus", "=",
            PACollectStatusEnum.COLLECT.getLongCode());
        // 维度
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection(
            "dimension_entry");
        // Starts from the collected-status filter; each dimension with ORG or PERIOD necessity
        // adds a condition on that dimension's number.
        for (DynamicObject dim : dimensionEntry) {
            String number = dim.getDynamicObject("dimension").getString("number");
            // 必填维度处理
            DimensionNecessityEnum necessityEnum = DimensionNecessityEnum.getEnum(
                dim.getString("necessity_dim"));
            // Dimensions whose necessity code has no enum value add no condition.
            if (necessityEnum == null) {
                continue;
            }
            switch (necessityEnum) {
                case ORG:
                    Object orgId = paramMap.get("org_field");
                    // The return value is ignored here, so the org condition must take effect on
                    // qFilter itself.
                    PAExecutorHelper.processCommonFilter(qFilter, number, orgId);
                    break;
                case PERIOD:
                    Object periodId = paramMap.get("period");
                    // The single selected period is widened to a list of period ids according to
                    // the listed aggregation attributes.
                    List<Object> periodIdList = processPeriod(periodId, periodTypeId,
                        calMeaAttrNumberList);
                    PAExecutorHelper.processCommonFilter(qFilter, number, periodIdList);
                    break;
                default:
                    break;
            }
        }
        return qFilter;
    }

    /**
     * 处理期间
     * @param periodId
     * @param periodTypeId
     * @param calMeaAttrNumberList
     * @return
     */
    private List<Object> processPeriod(Object periodId, Long periodTypeId,
        List<String> calMeaAttrNumberList) {
        // periodId is the param map's period entry; the loaded period supplies the year and
        // quarter used below.
        DynamicObject periodDynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
            periodId, "bd_period");
        QFilter typeFilter = new QFilter("periodtype", "=", periodTypeId);
        QFilter aggFilter = new QFilter("id", "=", periodId);
        // Each listed attribute widens the match with OR, always within the given period type. For
        // example, with periodyear in the list and a selected period whose periodyear is Y, the
        // result is every period of that type in year Y, plus the selected one; periodquarter adds
        // that quarter of year Y only. The selected period's fields are read only when periodyear
        // or periodquarter is listed.
        for (String calMeaAttrNumber : calMeaAttrNumberList) {
            if (BusinessAlgoXConstant.YEAR_AGG_PERIOD.equals(calMeaAttrNumber)) {
                int year = periodDynamicObject.getInt("periodyear");
                aggFilter = aggFilter.or("periodyear", "=", year);
            } else if (BusinessAlgoXConstant.QUARTER_AGG_PERIOD.equals(calMeaAttrNumber)) {
                int quarter = periodDynamicObject.getInt("periodquarter");
                aggFilter = aggFilter.or(new QFilter("periodquarter", "=", quarter)
                        .and("periodyear", "=", periodDynamicObject.getInt("periodyear")));
            }
        }
        // Both filters apply together, so every returned period has the requested period type.
        Map<Object, DynamicObject> newPeriod = BusinessDataServiceHelper.loadFromCache(
            "bd_period",
            new QFilter[]{typeFilter, aggFilter});
        // Only primary keys are returned, in the order the loaded map yields them.
        return newPeriod.values().stream().map(DataEntityBase::getPkValue)
            .collect(Collectors.toList());
    }

    /**
     * Replaces each occurrence of groupField and keeps the order, e.g. [org, fperiod, product]
     * with groupField fperiod and replacement periodyear gives [org, periodyear, product]. If
     * groupField is absent, the list comes back unchanged as an array.
     */
    private String[] processGroupFields(List<String> groupFields, String groupField,
        String replaceGroupField) {
        return groupFields.stream().map(field -> {
            if (field.equals(groupField)) {
                return replaceGroupField;
            }
            return field;
        }).toArray(String[]::new);
    }
}
