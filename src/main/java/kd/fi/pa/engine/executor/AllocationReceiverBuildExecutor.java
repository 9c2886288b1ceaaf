/*
 * Builds the allocation receivers for one allocation rule. Each receiver is a map from dimension
 * number to value, plus a share rate in percent. build picks a strategy by the rule's share type:
 * fixed rates read from the rule's detail JSON, rates proportional to values in a share factor
 * record, or rates proportional to a measure summed over queried analysis data. The measure path
 * builds a filter from the analysis model and the rule, applies the rule's include or exclude
 * limit rows, lists every combination of receiver dimension values and sums the measure for each
 * combination. After any strategy, processReceiverListRate makes the non-zero rates add up to
 * exactly 100.
 */
package kd.fi.pa.engine.executor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.warpper.RawDataToDataSetWrapper;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PASituationTypeEnum;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.model.impl.PADimensionModel;

/**
 * <pre>
 * 对象名称:分摊规则-接收对象构造器
 * 功能描述:构造接收对象
 * </pre>
 */
public class AllocationReceiverBuildExecutor {
    private static final Log logger = LogFactory.getLog(AllocationReceiverBuildExecutor.class);
    /**
     * Passed as the algorithm key to every QueryServiceHelper.queryDataSet call in this class.
     */
    private static final String ALGO = AllocationReceiverBuildExecutor.class.getName();
    private static final String SHARE_RATE = "sharerate";
    private static final String FACTOR_VALUE = "factorValue";
    /**
     * Suffix added to a receiver dimension number when its values must be compared as quoted text;
     * it is stripped again before the name is used as a column.
     */
    private static final String TEXT_FLAG = "_3text";
    /**
     * JSON field on a receiver detail row that holds its dimension values and rate, keyed as name
     * plus an underscore suffix.
     */
    private static final String TEXT_JSON_FLAG = "subvalue_tag";
    /**
     * JSON field on a receiver limit row, with the same key shape as TEXT_JSON_FLAG.
     */
    private static final String TEXT_JSON_FLAG_LIMIT = "subvaluelimit_tag";
    private static final String AND = " and ";
    private static final String EQUAL_STR = " = ";
    /**
     * Decimal places used for every computed rate, with ROUNDING_MODE half-up.
     */
    private static final int SCALE = 8;
    private static final String HUNDRED = "100";
    private static final RoundingMode ROUNDING_MODE = RoundingMode.HALF_UP;
    /**
     * Rule and analysis model are fixed at construction and read by every build step; neither is
     * changed here.
     */
    private final AllocationRule allocationRule;
    private final DynamicObject analysisModel;

    public AllocationReceiverBuildExecutor(AllocationRule allocationRule, DynamicObject analysisModel) {
        this.allocationRule = allocationRule;
        this.analysisModel = analysisModel;
    }

    /**
     * <pre>
     * 功能描述:创建接收对象
     * </pre>
     *
     * @param paramMap 入参信息
     * @return 接收对象数据
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, String>> build(Map<String, Object> paramMap) {
        String shareWay = allocationRule.getShareType();//分摊方式
        List<Map<String, String>> receiverList = new ArrayList<>();
        ShareTypeEnum shareTypeEnum = ShareTypeEnum.getShareTypeEnum(shareWay);
        // A share type with no case leaves receiverList empty, and processReceiverListRate then
        // returns it unchanged because its rate sum is zero.
        switch (shareTypeEnum) {
            case SHARE_FIXED:
                //固定比率
                receiverList = getReceiverDataByFixedRatio();
                break;
            case SHARE_SUBJECT:
                //按科目金额比例
                receiverList = getReceiverDataByAccountAmount(paramMap);
                break;
            case SHARE_FACTOR:
                //按分摊因子
                receiverList = getReceiverDataByShareFactor(paramMap);
                break;
            default:
        }
        // Runs after every strategy, so each receiver map must hold a parseable sharerate value.
        processReceiverListRate(receiverList);
        logger.info(String.format("[FI-PA]AllocationReceiverBuildExecutor Build success! receiverList:%s", receiverList));
        return receiverList;
    }

    /**
     * <pre>
     * 功能描述:algo创建接收对象
     * </pre>
     *
     * @param paramMap 入参
     */
    public List<Map<String, String>> buildAlgoX(Map<String, Object> paramMap) {
        // Gives the same result as build and only adds its own log line.
        List<Map<String, String>> receiverList = this.build(paramMap);
        logger.info(String.format("[FI-PA]AllocationReceiverBuildExecutor BuildAlgoX success! receiverList:%s", receiverList));
        return receiverList;
    }

    /**
     * <pre>
     * 功能描述:固定比例分摊
     * </pre>
     *
     * @return 构建接收对象数据
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, String>> getReceiverDataByFixedRatio() {

        /*字段顺序*/
        DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();
        DynamicObjectCollection receiverDetailEntry = allocationRule.getReceiverDetailEntry();
        // The output keys are the receiver dimension numbers plus sharerate, and each one must
        // appear in every detail row's JSON.
        List<String> fieldOrder = receiverEntry.stream().map(dy -> dy.getDynamicObject("receivedimension").getString("number"))
                .collect(Collectors.toList());
        fieldOrder.add(SHARE_RATE);

        /*获取对象*/
        List<Map<String, String>> receiverList = new ArrayList<>();

        for (DynamicObject dy : receiverDetailEntry) {
            Map<String, Object> changeNameMapType = new HashMap<>(16);
            // Each detail row stores its values as JSON, for example {"org_0": 10, "sharerate_1":
            // 40}.
            Map<String, Object> mapType = JSON.parseObject(dy.getString(TEXT_JSON_FLAG), new TypeReference<Map<String, Object>>() {});
            for (Map.Entry<String, Object> entry : mapType.entrySet()) {
                // Strips everything from the last underscore, so "org_0" becomes "org". Keys are
                // expected to carry such a suffix.
                changeNameMapType.put(entry.getKey().substring(0, entry.getKey().lastIndexOf("_")), entry.getValue());
            }

            Map<String, String> jsonToMap = new HashMap<>(16);
            for (String field : fieldOrder) {
                // Values are stored as strings, so a numeric rate of 40 becomes "40".
                jsonToMap.put(field, changeNameMapType.get(field).toString());
            }
            receiverList.add(jsonToMap);
        }

        return receiverList;
    }

    /**
     * <pre>
     * 功能描述:获取接收对象列表-按科目金额比例
     * </pre>
     *
     * @param paramMap 入参
     * @return 接收对象数据
     */
    private List<Map<String, String>> getReceiverDataByAccountAmount(Map<String, Object> paramMap) {

        /*获取汇总度量*/
        String measureNumber = allocationRule.getMeasure().getString("number");

        /*字段顺序*/
        DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();
        // Text-type dimensions (OTHER, DENUMS or string primary keys) get the _3text suffix, so
        // descartes later quotes their values in filter expressions.
        List<String> fieldOrder = new ArrayList<>();
        for (DynamicObject dy : receiverEntry) {
            String number = dy.getDynamicObject("receivedimension").getString("number");
            String type = dy.getString("receivedimtype");
            String baseEntityId = dy.getString("receivematename");
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(type);
            if (DimensionTypeEnum.OTHER == dimensionTypeEnum || DimensionTypeEnum.DENUMS == dimensionTypeEnum
                    || PADimensionModel.isStringPrimaryKeyType(baseEntityId)) {
                number = number + TEXT_FLAG;
            }
            fieldOrder.add(number);
        }
        fieldOrder.add(SHARE_RATE);

        /*创建NUM DATE TEXT维度*/
        Map<String, List<String>> dimValueMap = new HashMap<>(16);
        // Gathers the allowed values for each receiver dimension, keyed by the same suffixed names
        // as fieldOrder, so descartes can match them.
        for (DynamicObject dy : receiverEntry) {
            String type = dy.getString("receivedimtype");
            String number = dy.getDynamicObject("receivedimension").getString("number");
            String idStr = dy.getString("receivedimid");
            String valueStr = dy.getString("receivedimvalue");
            String text = dy.getString("receivedimensiontext_tag");
            String baseEntityId = dy.getString("receivematename");
            String value = ModelUtil.getDimValue(type, text, idStr, valueStr);
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(type);
            if (DimensionTypeEnum.OTHER == dimensionTypeEnum || DimensionTypeEnum.DENUMS == dimensionTypeEnum
                    || PADimensionModel.isStringPrimaryKeyType(baseEntityId)) {
                number = number + TEXT_FLAG;
            }
            // A value string such as "1,2" becomes the two candidates "1" and "2" for this
            // dimension.
            dimValueMap.put(number, Arrays.asList(value.split(",")));
        }

        /*查询结果集*/
        try (
                DataSet resultDataSet = getResultDataSet(paramMap, fieldOrder)
        ) {

            // Both the include and exclude branches of getResultDataSet can produce this set, so
            // it is checked before any summing.
            if (resultDataSet == null) {
                logger.error("[FI-PA]ReceiverBuildExecutor Build resultDataSet is null");
                throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "resultDataSet is null");
            }

            /*信息汇总*/
            BigDecimal sumAll = BigDecimal.ZERO;
            // Sums over a copy so resultDataSet stays usable for the per-combination sums later.
            // The grouped set has at most one row, and if there are no rows sumAll stays zero.
            DataSet select = resultDataSet.copy().select(measureNumber).groupBy().sum(measureNumber).finish();
            for (Row row : select) {
                sumAll = row.getBigDecimal(measureNumber);
            }
            select.close();

            /*笛卡尔积计算*/
            fieldOrder.remove(SHARE_RATE);
            // sharerate was removed just before this because dimValueMap has no entry for it, and
            // descartes reads a value list for every field it is given.
            List<String> resultList = descartes(dimValueMap, fieldOrder);
            /*数据分组-计算比例*/
            return buildSharedDataAndRate(resultDataSet, sumAll, measureNumber, resultList);
        }
    }

    /**
     * <pre>
     * 功能描述:获取接收对象列表-按分摊因子
     * </pre>
     * @param paramMap 入参
     * @return 接收对象列表
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, String>> getReceiverDataByShareFactor(Map<String, Object> paramMap) {

        /*全部取值*/
        DynamicObject shareFactor = allocationRule.getShareFactor();// 分摊因子
        // The period parameter must be a Long, or this cast fails.
        Long periodId = (Long) paramMap.get("period");
        DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();
        DynamicObjectCollection receiverDetailEntry = allocationRule.getReceiverDetailEntry();

        /*获取因子中的字段信息*/
        DynamicObject shareFactorObject = BusinessDataServiceHelper.loadSingle(shareFactor.getPkValue(), "pa_sharefactor");
        String factorType = shareFactorObject.getString("factortype");
        DynamicObjectCollection shareFactorEntry = shareFactorObject.getDynamicObjectCollection("share_factor_entry");

        Map<Object, Object> shareFactorMap = new HashMap<>(16);
        for (DynamicObject dy : shareFactorEntry) {
            // Factor values are keyed by value_pks_tag, which the loop below matches against
            // comma-joined dimension values.
            shareFactorMap.put(dy.get("value_pks_tag"), dy.get("value"));
        }

        /*获取字段*/
        List<String> fieldOrder = new ArrayList<>();
        // Factor type "0" puts the period first, so every lookup key starts with the period id
        // from paramMap.
        if ("0".equals(factorType))
            fieldOrder.add("period_my");
        for (DynamicObject dynamicObject : receiverEntry) {
            String name = dynamicObject.getDynamicObject("receivedimension").getString("number");
            fieldOrder.add(name);
        }

        /*
         * 过滤时间和使用因子中的字段做拼接
         * 再拿拼接字段去因子map中拿出因子值
         * */

        BigDecimal total = BigDecimal.ZERO;
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject dy : receiverDetailEntry){
            Map<String, Object> mapType = JSON.parseObject(dy.getString(TEXT_JSON_FLAG), new TypeReference<Map<String, Object>>() {});
            Map<String, Object> newMap = new HashMap<>(16);
            for (Map.Entry<String, Object> entry : mapType.entrySet()) {
                // With factor type "0", the detail row's period_0 value is ignored and the current
                // period id is used instead.
                if ("0".equals(factorType) && entry.getKey().equals("period_0")){
                    newMap.put("period_my", periodId);
                } else {
                    String key = entry.getKey().substring(0, entry.getKey().lastIndexOf("_"));
                    // Only keys that name a receiver dimension are kept, so other JSON entries
                    // such as the rate are dropped.
                    if (fieldOrder.contains(key)){
                        newMap.put(key, entry.getValue());
                    }
                }
            }
            StringBuilder valueBuilder = new StringBuilder();
            for (String field : fieldOrder) {
                valueBuilder.append(',').append(newMap.get(field));
            }
            // 字段取值
            Object factorValue = shareFactorMap.get(valueBuilder.substring(1));
            if (!Objects.isNull(factorValue)){
                newMap.put(FACTOR_VALUE, factorValue);
                // Factor values must be BigDecimal, or this cast fails.
                total = total.add((BigDecimal) factorValue);
            } else {
                // A combination with no factor value still becomes a receiver, but with zero
                // weight.
                newMap.put(FACTOR_VALUE, BigDecimal.ZERO);
            }
            list.add(newMap);
        }

        //计算因子值占比
        List<Map<String, String>> receiverList = new ArrayList<>(list.size());
        // Returning early when the total is zero avoids division by zero. An empty list then
        // passes through processReceiverListRate unchanged.
        if (BigDecimal.ZERO.compareTo(total) == 0){
            return receiverList;
        }
        for (Map<String, Object> newMap : list) {
            Map<String, String> result = new HashMap<>(16);
            Object factorValue = newMap.get(FACTOR_VALUE);
            // Factors 3 and 1 give a total of 4, so the rates are 3*100/4 = 75.00000000 and
            // 25.00000000.
            BigDecimal rate = ((BigDecimal) factorValue).multiply(new BigDecimal(HUNDRED)).divide(total, SCALE, ROUNDING_MODE);
            result.put(SHARE_RATE, rate.toString());
            for (String field : fieldOrder) {
                // The period only serves to build the lookup key and is not a receiver field.
                if ("0".equals(factorType) && field.equals("period_my"))
                    continue;
                result.put(field, newMap.get(field).toString());
            }
            receiverList.add(result);
        }
        return receiverList;
    }

    /**
     * Builds the data filter: source data, used collect status, actual situation, then dimension
     * limits from the model and receiver limits from the rule.
     */
    private QFilter getQFilter(Map<String, Object> paramMap) {
        Set<Object> accountIdSet = getAccountIdSet();
        // Writes the account id set into paramMap under "account" as a side effect.
        // processQFilterByDimEntry reads it there, so this must run first.
        paramMap.put("account", accountIdSet);
        QFilter qFilter = new QFilter("datastatus", "=", DataStatusEnum.SOURCE.getLongCode())
                .and(new QFilter("collectstatus", "=", OperationStatusEnum.USED.getLongCode()))
                .and(new QFilter("situationtype", "=", PASituationTypeEnum.ACTUAL.getLongCode()));
        processQFilterByDimEntry(qFilter, paramMap);
        processQFilterByReceiverEntry(qFilter);
        return qFilter;
    }

    /**
     * Resolves the rule's account condition into the set of account ids it matches.
     */
    private Set<Object> getAccountIdSet() {
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        String account = allocationRule.getAccount();
        long accountDimId = 0;
        // If several entries are marked as account, the last one wins. If none is marked, id 0 is
        // passed to loadDimension.
        for (DynamicObject dim : dimensionEntry) {
            if (DimensionNecessityEnum.ACCOUNT.getCode().equals(dim.getString("necessity_dim"))) {
                accountDimId = dim.getLong("dimension_id");
            }
        }
        DynamicObject accountDimDynamicObject = PADimensionHelper.loadDimension(accountDimId);
        if (Objects.isNull(accountDimDynamicObject)) {
            logger.error("[FI-PA]ReceiverBuildExecutor Build account is null");
            throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "account is null");
        }
        // The dimension's source entity is the account entity that the filter condition runs
        // against.
        String accountEntityName = accountDimDynamicObject.getDynamicObject("dimensionsource").getPkValue().toString();
        // Removes the dimension-number prefix so the condition's field paths refer to the account
        // entity itself, for example "account.number" becomes "number".
        String filterJson = account.replace(accountDimDynamicObject.getString("number") + ".", "");
        QFilter accountFilter = getQFilterFromFilterCondition(filterJson, accountEntityName);
        QFilter dimensionTypeQFilter = PADimensionHelper.getDimensionTypeQFilter(accountDimDynamicObject);
        // The ids are the key set of the loaded objects.
        return BusinessDataServiceHelper.loadFromCache(accountEntityName, new QFilter[]{accountFilter, dimensionTypeQFilter}).keySet();
    }

    private void processQFilterByDimEntry(QFilter qFilter, Map<String, Object> paramMap) {
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();
        boolean flag = false;
        // flag becomes true when the model's org dimension is also a receiver dimension. In that
        // case the org parameter filter is skipped, and the receiver entry's own org condition
        // applies instead.
        DynamicObject orgDynamicObject = dimensionEntry.stream().filter(dy -> StringUtils.equals(DimensionNecessityEnum.ORG.getCode(), dy.getString("necessity_dim"))).findFirst().orElse(null);
        if (orgDynamicObject != null) {
            String orgNumber = orgDynamicObject.getDynamicObject("dimension").getString("number");
            for (DynamicObject receiverDynamicObject : receiverEntry) {
                if (StringUtils.equals(orgNumber, receiverDynamicObject.getDynamicObject("receivedimension").getString("number"))) {
                    flag = true;
                }
            }
        }
        Object orgObj = paramMap.get("org_field");
        Object periodObj = paramMap.get("period");
        Object accountObj = paramMap.get("account");
        Date startDate = (Date) paramMap.get("range_startdate");
        Date endDate = (Date) paramMap.get("range_enddate");
        for (DynamicObject dim : dimensionEntry) {
            String number = dim.getDynamicObject("dimension").getString("number");
            DimensionNecessityEnum necessityEnum = DimensionNecessityEnum.getEnum(dim.getString("necessity_dim"));
            if (necessityEnum != null) {
                switch (necessityEnum) {
                    case ORG:
                        if (!flag) {
                            PAExecutorHelper.processCommonFilter(qFilter, number, orgObj);
                        }
                        break;
                    case PERIOD:
                        // With no period parameter, the period dimension is limited to the range
                        // from range_startdate to range_enddate.
                        if (Objects.isNull(periodObj)) {
                            PAExecutorHelper.processTimeDimFilter(qFilter, number, startDate, endDate);
                        } else {
                            PAExecutorHelper.processCommonFilter(qFilter, number, periodObj);
                        }
                        break;
                    case ACCOUNT:
                        // accountObj is the id set that getQFilter stored earlier.
                        PAExecutorHelper.processCommonFilter(qFilter, number, accountObj);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Adds each receiver dimension's own condition to the shared filter. The result of and is not
     * kept, so the condition reaches the query only through the filter it is called on.
     */
    private void processQFilterByReceiverEntry(QFilter qFilter) {
        DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();
        for (DynamicObject dy : receiverEntry) {
            String type = dy.getString("receivedimtype");
            String number = dy.getDynamicObject("receivedimension").getString("number");
            String receiveCondition = dy.getString("comboreceive");
            String idStr = dy.getString("receivedimid");
            String valueStr = dy.getString("receivedimvalue");
            String text = dy.getString("receivedimensiontext_tag");
            String baseEntityId = dy.getString("receivematename");
            String value = "";
            FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(receiveCondition);
            // A value is resolved only for IN and NOT_IN. Other conditions get an empty value.
            if (conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN) {
                value = ModelUtil.getDimValue(type, text, idStr, valueStr);
            }
            QFilter dimQFilter = ModelUtil.getDimQFilter(type, number, baseEntityId, receiveCondition, value);
            qFilter.and(dimQFilter);
        }
    }

    private QFilter getQFilterFromFilterCondition(String filterJson, String entityNumber) {
        // The JSON is deserialized into a FilterCondition and compiled against the entity's
        // metadata to obtain a QFilter.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), filterCondition);
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }

    private String getFields(DataEntityPropertyCollection properties) {
        // The list starts with id and adds every other property name except those containing
        // "_id", giving a comma-separated select list.
        StringBuilder fields = new StringBuilder("id");
        for (IDataEntityProperty dataEntityProperty : properties) {
            String fieldName = dataEntityProperty.getName();
            if (!"id".equals(fieldName) && !fieldName.contains("_id")) {
                fields.append(",");
                fields.append(fieldName);
            }
        }
        return fields.toString();
    }

    /**
     * <pre>
     * 功能描述:根据fieldOrder和jsonToSqlList返回数据
     * </pre>
     * @param paramMap 入参
     * @param fieldOrder 字段顺序
     * @return 数据集
     */
    private DataSet getResultDataSet(Map<String, Object> paramMap, List<String> fieldOrder) {

        /*参数定义*/
        DynamicObjectCollection receiverLimitEntry = allocationRule.getReceiverLimitEntry();
        String limitType = allocationRule.getLimitType();
        // The queried table is the analysis model's own table, and every column found by getFields
        // is selected.
        String entityNumber = PACommonConstans.buildEntityName(analysisModel.getString("tablenumber"));
        String fields = getFields(EntityMetadataCache.getDataEntityType(entityNumber).getProperties());

        QFilter qFilter = getQFilter(paramMap);

        /*计算规则接收范围字段—>接口查询字段 对应关系*/
        List<Map<String, Object>> jsonToSqlList = new ArrayList<>();
        for (DynamicObject dy : receiverLimitEntry) {
            // Each limit row becomes a map keyed by fieldOrder, including the _3text suffixes and
            // sharerate. Values are looked up under the unsuffixed name and are null when missing.
            Map<String, Object> mapType = JSON.parseObject(dy.getString(TEXT_JSON_FLAG_LIMIT), new TypeReference<Map<String, Object>>() {});
            Map<String, Object> changeNameMapType = new HashMap<>(16);
            for (Map.Entry<String, Object> entry : mapType.entrySet()) {
                changeNameMapType.put(entry.getKey().substring(0, entry.getKey().lastIndexOf("_")), entry.getValue());
            }
            Map<String, Object> jsonToMap = new HashMap<>(16);
            for (String field : fieldOrder) {
                jsonToMap.put(field, changeNameMapType.get(field.replace(TEXT_FLAG, "")));
            }
            jsonToSqlList.add(jsonToMap);
        }

        logger.info(String.format("[FI-PA]ReceiverBuildExecutor GetResultDataSet jsonToSqlList success! jsonToSqlList:%s", jsonToSqlList));
        // Limit type "1" with at least one limit row keeps only matching data. Every other case
        // excludes matches, and an empty limit list then excludes nothing.
        DataSet resultDataSet;
        // limitType = 1  仅包含
        // 其他情况  仅排除
        if ("1".equals(limitType) && !jsonToSqlList.isEmpty()) {
            // 仅包含
            resultDataSet = onlyContainsDataSet(entityNumber, fields, qFilter, jsonToSqlList);
        } else {
            // 仅排除
            resultDataSet = onlyExcludeDataSet(entityNumber, fields, qFilter, fieldOrder, jsonToSqlList);
        }
        return resultDataSet;
    }

    /**
     * <pre>
     * 功能描述:仅包含DataSet
     * </pre>
     * @param entityNumber 实体编码
     * @param fields 表字段
     * @param qFilter 过滤条件
     * @param jsonToSqlList 参数list
     * @return 数据集
     */
    private DataSet onlyContainsDataSet(String entityNumber, String fields, QFilter qFilter, List<Map<String, Object>> jsonToSqlList) {
        // Called only with a non-empty list. With an empty list it would return null.
        DataSet containsDataSet = null;
        for (Map<String, Object> map : jsonToSqlList) {
            // Each limit row gets its own copy of the base filter, so its equality conditions do
            // not leak into the next row.
            QFilter copyFilter = qFilter.copy();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (SHARE_RATE.equals(entry.getKey())) {
                    continue;
                }
                // Column names drop the _3text suffix. A null limit value is also passed into the
                // equality condition.
                copyFilter.and(entry.getKey().replace(TEXT_FLAG, ""), "=", entry.getValue());
            }
            if (null != containsDataSet) {
                // The result is the union of one query per limit row, so a row matching two limit
                // rows can appear twice.
                containsDataSet = containsDataSet.union(QueryServiceHelper.queryDataSet(ALGO, entityNumber, fields, copyFilter.toArray(), null));
                continue;
            }
            containsDataSet = QueryServiceHelper.queryDataSet(ALGO, entityNumber, fields, copyFilter.toArray(), null);
        }
        return containsDataSet;
    }

    /**
     * <pre>
     * 功能描述:仅排除数据集
     * </pre>
     *
     * @param entityNumber  实体编码
     * @param fields        字段
     * @param qFilter       过滤条件
     * @param fieldOrder    顺序
     * @param jsonToSqlList 过滤参数
     * @return 过滤后的数据集
     */
    private DataSet onlyExcludeDataSet(String entityNumber, String fields, QFilter qFilter, List<String> fieldOrder, List<Map<String, Object>> jsonToSqlList) {

        // Queries everything the base filter allows, then drops in memory each row that matches a
        // limit row on every field.
        try (
                DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO, entityNumber, fields, qFilter.toArray(), null)
        ) {
            // 将dataSet转为行列表
            List<Row> collect = StreamSupport.stream(Spliterators.spliteratorUnknownSize(dataSet.copy(), Spliterator.SORTED), false)
                    // 根据限制参数过滤
                    .filter(row -> {
                        // flag ends true only when all compared fields of one limit row are equal.
                        // If sharerate is the only field, flag stays false and nothing is
                        // excluded.
                        boolean flag = false;
                        for (Map<String, Object> map : jsonToSqlList) {
                            for (String fieldName : fieldOrder) {
                                if (SHARE_RATE.equals(fieldName)) {
                                    continue;
                                }
                                // Both sides are compared as String.valueOf text, so a null in the
                                // row and a null in the limit both become "null" and count as
                                // equal.
                                String rowValue = String.valueOf(row.get(fieldName.replace(TEXT_FLAG, "")));
                                String mapValue = String.valueOf(map.get(fieldName));
                                if (!rowValue.equals(mapValue)) {
                                    flag = false;
                                    break;
                                } else {
                                    flag = true;
                                }
                            }
                            // 与任一排除条件完全匹配则排除该行
                            if (flag) {
                                return false;
                            }
                        }
                        return true;
                    }).collect(Collectors.toList());

            // 将行列表转为Object数组
            List<Object[]> objects = new ArrayList<>();
            // Rows are copied by column index using the original query's column count, so the
            // arrays line up with its row metadata.
            int length = dataSet.getRowMeta().getFields().length;
            // one是列表中的行
            collect.forEach(one -> {
                Object[] objectArr = new Object[length];
                for (int i = 0; i < length; i++) {
                    objectArr[i] = one.get(i);
                }
                objects.add(objectArr);
            });
            // 将Object数组转型为DataSet，并返回
            return new RawDataToDataSetWrapper(entityNumber, (AbstractDataSet) dataSet, objects);
        }
    }

    /**
     * <pre>
     * 功能描述:笛卡尔积
     * </pre>
     *
     * @param dimValueMap 维度
     * @param fields      表字段
     * @return 笛卡尔积
     */
    private List<String> descartes(Map<String, List<String>> dimValueMap, List<String> fields) {
        // Builds one filter expression for each combination of dimension values. For example, org
        // with [1,2] and item_3text with [a,b] gives " and org = 1 and item = 'a'", " and org = 2
        // and item = 'a'", " and org = 1 and item = 'b'", " and org = 2 and item = 'b'".
        List<String> result = new ArrayList<>();

        for (int i = 0; i < fields.size(); i++) {
            boolean textFlag = false;
            // Every field needs a value list in dimValueMap. If any list is empty, the result ends
            // up empty.
            String fieldName = fields.get(i);
            List<String> curList = dimValueMap.get(fieldName);
            if (fieldName.endsWith(TEXT_FLAG)) {
                textFlag = true;
            }
            if (textFlag) {
                // The suffix is removed so the expression uses the real column name, while
                // textFlag keeps the quoting decision.
                fieldName = fieldName.substring(0, fieldName.lastIndexOf(TEXT_FLAG));
            }
            if (0 == i) {
                /*如果当前元素为第一个，此时result为空，直接赋值即可*/
                if (textFlag) {
                    for (String tempStr : curList) {
                        result.add(AND + fieldName + EQUAL_STR + "'" + tempStr + "'");
                    }
                } else {
                    for (String tempStr : curList) {
                        result.add(AND + fieldName + EQUAL_STR + tempStr);
                    }
                }
            } else {
                /*将result记录的元素先做一次自我的copy式扩充，然后在添加新的元素，再做一次自我copy式的扩充*/
                selfCopy(result, curList, fieldName, textFlag);
            }

        }

        return result;
    }

    /**
     * <pre>
     * 功能描述:自复制,统一方法
     * </pre>
     *
     * @param result  笛卡尔积容器
     * @param curList 当前行
     * @param fieldName 表字段
     * @param textFlag 文本标识值
     */
    private void selfCopy(List<String> result, List<String> curList, String fieldName, boolean textFlag) {

        /*创建传递参数*/
        List<String> tempList = new ArrayList<>();
        /*创建为新表达式赋值的临时变量*/
        for (String strOfCurList : curList) {
            // The outer loop runs over the new values and the inner loop over the existing
            // prefixes, so the earlier fields vary fastest in the result order.
            if (textFlag) {
                for (String strOfResult : result) {
                    tempList.add(strOfResult + AND + fieldName + EQUAL_STR + "'" + strOfCurList + "'");
                }
            } else {
                for (String strOfResult : result) {
                    tempList.add(strOfResult + AND + fieldName + EQUAL_STR + strOfCurList);
                }
            }
        }
        // 赋值给result
        result.clear();
        result.addAll(tempList);
    }

    /**
     * <pre>
     * 功能描述:构造接收对象服务
     * </pre>
     * @param resultDataSet 结果集
     * @param sumAll 金额
     * @param subjectMeasure 科目度量
     * @param resultList 结果集List
     * @return 接收对象列表
     */
    private List<Map<String, String>> buildSharedDataAndRate(DataSet resultDataSet, BigDecimal sumAll, String subjectMeasure, List<String> resultList) {
        List<Map<String, String>> planRate = new ArrayList<>(resultList.size());
        for (String filter : resultList) {
            // Removes the leading " and " so the expression is a valid filter and splits cleanly
            // below.
            filter = filter.replaceFirst(AND, "");
            BigDecimal oneMeasure = BigDecimal.ZERO;
            // Filters a fresh copy for each combination so resultDataSet can be reused. A
            // combination with no rows keeps oneMeasure at zero.
            DataSet filterDataSet = resultDataSet.copy().filter(filter).select(subjectMeasure).groupBy().sum(subjectMeasure).finish();
            for (Row row : filterDataSet) {
                oneMeasure = row.getBigDecimal(subjectMeasure);
            }
            filterDataSet.close();
            // 金额或总额为零时比率为0
            BigDecimal rate = BigDecimal.ZERO;
            if (oneMeasure.compareTo(BigDecimal.ZERO) != 0 && sumAll.compareTo(BigDecimal.ZERO) != 0) {
                // Divides before scaling, for example 30 / 120 = 0.25000000, then ×100 gives
                // 25.00000000.
                rate = oneMeasure.divide(sumAll, SCALE, ROUNDING_MODE).multiply(new BigDecimal(HUNDRED));
            }

            Map<String, String> map = new HashMap<>(16);
            map.put(SHARE_RATE, rate.toString());
            // The expression is parsed back into field and value by splitting on " and " and " =
            // ", and the quotes are removed. Values must not contain these separators.
            String[] expressions = filter.split(AND);
            for (String express : expressions) {
                String[] fieldAndValue = express.split(EQUAL_STR);
                map.put(fieldAndValue[0], fieldAndValue[1].replace("'", ""));
            }
            planRate.add(map);
        }
        return planRate;
    }

    /**
     * Rates are strings, so each one is parsed into a BigDecimal to sort and sum.
     */
    private void processReceiverListRate(List<Map<String, String>> receiverList) {
        // 按比例排序
        receiverList.sort(Comparator.comparing(p -> new BigDecimal(p.get(SHARE_RATE))));
        BigDecimal receiverRate = BigDecimal.ZERO;
        for (Map<String, String> oneReceiver : receiverList) {
            receiverRate = receiverRate.add(new BigDecimal(oneReceiver.get(SHARE_RATE)));
        }
        // A zero sum means no receiver has any weight, so the list is emptied and no rate is
        // adjusted.
        if (BigDecimal.ZERO.compareTo(receiverRate) == 0) {
            // 如果总和为零，清空接收对象
            logger.info(String.format("[FI-PA]ReceiverBuildExecutor Build receiverRate is zero! receiverList:%s", receiverList));
            receiverList.clear();
            return;
        }
        // Both copies keep the ascending sort, so the last non-zero entry has the largest rate.
        List<Map<String, String>> mapsNotZero = new ArrayList<>(receiverList);
        List<Map<String, String>> mapsZero = new ArrayList<>(receiverList);
        // 拆分非零与零值
        mapsNotZero.removeIf(stringStringMap -> BigDecimal.ZERO.compareTo(new BigDecimal(stringStringMap.get(SHARE_RATE))) == 0);
        mapsZero.removeIf(stringStringMap -> BigDecimal.ZERO.compareTo(new BigDecimal(stringStringMap.get(SHARE_RATE))) != 0);
        // From here on the local name points to the new list. Rate changes still reach the caller
        // because the maps are shared, but addAll and the second sort act only on the local list.
        receiverList = mapsNotZero;
        BigDecimal notLastBigDecimal = BigDecimal.ZERO;
        BigDecimal hundredBigDecimal = new BigDecimal(HUNDRED).setScale(SCALE, ROUNDING_MODE);
        // 最后一个非零接收对象取100减去其余比例之和
        for (int index = 0; index < receiverList.size(); index++) {
            if (index == receiverList.size() - 1) {
                // The last non-zero receiver absorbs the rounding remainder. With three rates of
                // 33.33333333, it becomes 100.00000000 − 66.66666666 = 33.33333334.
                receiverList.get(index).put(SHARE_RATE, hundredBigDecimal.subtract(notLastBigDecimal).toString());
            } else {
                notLastBigDecimal = notLastBigDecimal.add(new BigDecimal(receiverList.get(index).get(SHARE_RATE)));
            }
        }
        // Zero-rate receivers are left out of the rounding and keep their zero.
        receiverList.addAll(mapsZero);
        receiverList.sort(Comparator.comparing(p -> new BigDecimal(p.get(SHARE_RATE))));
    }

}
