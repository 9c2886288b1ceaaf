/*
 * Selects the sender rows of an allocation rule from the analysis model's data table. `build` runs
 * the query at once and returns a DataSet, while `buildAlgoX` returns the same query as an
 * unexecuted OrmInput. Both take the entity name from the model's "tablenumber" and select the
 * model's field list. Both combine a fixed status filter with required-dimension filters taken
 * from the caller's parameter map and one filter per sender entry of the rule. A sender entry on
 * the model's account dimension suppresses the parameter-map account filter.
 */
package kd.fi.pa.engine.executor;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PASituationTypeEnum;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.model.impl.PAAnalysisModelModel;
import kd.fi.pa.model.impl.PADimensionModel;

/**
 * 分摊方代理数据构建
 *
 */
public class AllocationSenderBuildExecutor {

    private static final Log logger = LogFactory.getLog(AllocationSenderBuildExecutor.class);

    /**
     * The class name serves as the algo key passed with every query or OrmInput built here, which
     * tags the query with this executor.
     */
    private static final String ALGO = AllocationSenderBuildExecutor.class.getName();

    private final AllocationRule allocationRule;

    private final DynamicObject analysisModel;

    public AllocationSenderBuildExecutor(AllocationRule allocationRule, DynamicObject analysisModel) {
        this.allocationRule = allocationRule;
        this.analysisModel = analysisModel;
    }

    /**
     * The query runs here, so the DataSet reflects the table as it is when `build` is called.
     */
    public DataSet build(Map<String, Object> paramMap) {
        String entityNumber = PACommonConstans.buildEntityName(analysisModel.getString("tablenumber"));
        String fields = getFields(paramMap);
        QFilter qFilter = getQFilter(paramMap);
        logger.info(String.format("[FI-PA]AllocationSenderBuildExecutor Build success! entityNumber:%s, fields:%s, qFilter:%s", entityNumber, fields, qFilter));
        return QueryServiceHelper.queryDataSet(ALGO, entityNumber, fields, qFilter.toArray(), null);
    }

    /**
     * Entity, fields and filter are built exactly as in `build`, but the query is only described;
     * it runs when the AlgoX job consumes the OrmInput.
     */
    public OrmInput buildAlgoX(Map<String, Object> paramMap) {
        String entityNumber = PACommonConstans.buildEntityName(analysisModel.getString("tablenumber"));
        String fields = getFields(paramMap);
        QFilter qFilter = getQFilter(paramMap);
        logger.info(String.format("[FI-PA]AllocationSenderBuildExecutor BuildAlgoX success! entityNumber:%s, fields:%s, qFilter:%s", entityNumber, fields, qFilter));
        return new OrmInput(ALGO, entityNumber, fields, qFilter.toArray());
    }

    /**
     * Fields come only from the model's field list, comma-joined, so a list of ["a","b"] becomes
     * "a,b".
     */
    private String getFields(Map<String, Object> paramMap) {
        List<String> modelFieldList = ModelUtil.getModelFieldList(this.analysisModel);
        return String.join(",", modelFieldList);
    }

    /**
     * 动态构建代理数据QFilter
     */
    private QFilter getQFilter(Map<String, Object> paramMap) {
        // The base condition keeps only rows whose data status is source, collect status is used
        // and situation type is actual.
        QFilter qFilter = new QFilter("datastatus", "=", DataStatusEnum.SOURCE.getLongCode())
                .and(new QFilter("collectstatus", "=", OperationStatusEnum.USED.getLongCode()))
                .and(new QFilter("situationtype", "=", PASituationTypeEnum.ACTUAL.getLongCode()));

        // Neither helper's return value is used, so both rely on `and` extending this same filter
        // object in place. The dimension filters are added before the sender filters.
        processQFilterByDimEntry(qFilter, paramMap);
        processQFilterBySenderEntry(qFilter);

        return qFilter;
    }

    /**
     * 通用（视图维度）参数过滤器，过滤条件为必需维度的值
     *
     * @param qFilter 过滤器
     */
    private void processQFilterByDimEntry(QFilter qFilter, Map<String, Object> paramMap) {
        DynamicObjectCollection senderEntry = allocationRule.getSenderEntry();
        // 分析模型维度列表
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");

        // Becomes true when any sender entry's dimension number equals the account dimension's
        // number. For example, if the account dimension is "acct" and one sender entry is on
        // "acct", the parameter account filter is skipped.
        boolean flag = false;
        // 分析模型中的科目维度
        DynamicObject accountDynamicObject = dimensionEntry.stream().filter(dy -> StringUtils.equals(DimensionNecessityEnum.ACCOUNT.getCode(), dy.getString("necessity_dim"))).findFirst().orElse(null);
        if (accountDynamicObject != null) {
            String accountNumber = accountDynamicObject.getDynamicObject("dimension").getString("number");
            // 分摊方是否包含科目维度
            for (DynamicObject sendDynamicObject : senderEntry) {
                if (StringUtils.equals(accountNumber, sendDynamicObject.getDynamicObject("senddimension").getString("number"))) {
                    flag = true;
                }
            }
        }

        // Absent keys give null. The two date casts throw ClassCastException if the map holds a
        // non-Date value under those keys.
        Object orgObj = paramMap.get("org_field");
        Object periodObj = paramMap.get("period");
        Object accountObj = paramMap.get("account");
        Date startDate = (Date) paramMap.get("range_startdate");
        Date endDate = (Date) paramMap.get("range_enddate");

        // 判断维度类型，并进行相应过滤
        for (DynamicObject dim : dimensionEntry) {
            // 维度模型编码
            String number = dim.getDynamicObject("dimension").getString("number");
            // 维度设置的过滤必须条件
            DimensionNecessityEnum necessityEnum = DimensionNecessityEnum.getEnum(dim.getString("necessity_dim"));

            if (necessityEnum != null) {
                // Only the ORG, PERIOD and ACCOUNT necessities add conditions; any other
                // necessity, or a null one, adds nothing.
                switch (necessityEnum) {
                    case ORG:
                        // 维度值与组织视图进行过滤
                        PAExecutorHelper.processCommonFilter(qFilter, number, orgObj);
                        break;
                    case PERIOD:
                        // 视图有期间，用期间，否则用期间范围
                        if (Objects.isNull(periodObj)) {
                            // With no single period in the parameters, the dimension is filtered
                            // by the start and end date range instead.
                            PAExecutorHelper.processTimeDimFilter(qFilter, number, startDate, endDate);
                        } else {
                            PAExecutorHelper.processCommonFilter(qFilter, number, periodObj);
                        }
                        break;
                    // ACCOUNT is the last case, so the missing break falls through to nothing.
                    case ACCOUNT:
                        // 分摊方已按科目维度过滤时，不再按视图科目过滤
                        if (!flag) {
                            PAExecutorHelper.processCommonFilter(qFilter, number, accountObj);
                        }
                }
            }
        }
    }


    /**
     * 分摊方模型过滤器，过滤条件为分摊方
     *
     * @param qFilter 过滤器
     */
    private void processQFilterBySenderEntry(QFilter qFilter) {
        DynamicObjectCollection senderEntry = allocationRule.getSenderEntry();

        // The model wrapper is loaded once so each sender entry's dimension definition can be
        // looked up by its primary key.
        PAAnalysisModelModel paAnalysisModelModel = new PAAnalysisModelModel();
        paAnalysisModelModel.loadFromDynamicObject(analysisModel);

        for (DynamicObject sendDynamicObject : senderEntry) {
            // 维度类型
            String type = sendDynamicObject.getString("senddimtype");
            String number = sendDynamicObject.getDynamicObject("senddimension").getString("number");
            // 过滤条件标识 IN和NOT_IN分别表示等于和不等于
            String sendCondition = sendDynamicObject.getString("combofield");
            // 维度中的字段值
            String idStr = sendDynamicObject.getString("dimensionid");
            // 分摊方值id
            String valueStr = sendDynamicObject.getString("dimensionvalue");
            // 分摊方值标识
            String text = sendDynamicObject.getString("dimensiontext_tag");
            // 当前分摊方取值模型
            String baseEntityId = sendDynamicObject.getString("sendmatename");

            // 基础资料类型维度且有来源时，取维度来源的实体编码
            PADimensionModel dimensionModel = paAnalysisModelModel.getDim(sendDynamicObject.getDynamicObject("senddimension").getPkValue());
            if (dimensionModel != null) {
                // For a basedata dimension with a configured source, the source's entity number
                // replaces the entry's own value model. Otherwise `sendmatename` is used
                // unchanged.
                if (dimensionModel.getDataType() == DimensionTypeEnum.DATABASE && dimensionModel.getSource() != null) {
                    baseEntityId = dimensionModel.getSource().getNumber();
                }
            }

            // For conditions other than IN or NOT_IN, `value` stays empty and `getDimQFilter`
            // builds the condition from type and condition alone.
            String value = "";
            FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(sendCondition);
            if(conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN){
                value = ModelUtil.getDimValue(type,text,idStr,valueStr);
            }
            QFilter dimQFilter = ModelUtil.getDimQFilter(type, number, baseEntityId, sendCondition,value);
            // Each sender entry is ANDed on, so a row must satisfy every entry.
            qFilter.and(dimQFilter);
        }
    }
}
