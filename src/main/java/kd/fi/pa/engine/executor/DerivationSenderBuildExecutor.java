/*
 * Selects the sender rows of a derivation rule from the analysis model's data table, either as an
 * executed DataSet or as an OrmInput for AlgoX. The selected fields are the model's own fields
 * plus the mapped source and target fields of each basedata or assistant-data dimension in the
 * rule's mapping entries. The filter is built in three parts: a fixed status condition,
 * required-dimension conditions from the parameter map, and one condition per send entry. The
 * account parameter is ignored when a send entry already covers the model's account dimension.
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
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PASituationTypeEnum;
import kd.fi.pa.helper.PAExecutorHelper;

/**
 * @Description 推演发送方构建
 */
public class DerivationSenderBuildExecutor {

    private static final Log logger = LogFactory.getLog(DerivationSenderBuildExecutor.class);

    /**
     * Used as the algo key that tags each query or OrmInput built by this executor.
     */
    private static final String ALGO = DerivationSenderBuildExecutor.class.getName();
    private final DerivationRule derivationRule;
    private final DynamicObject analysisModel;

    public DerivationSenderBuildExecutor(DerivationRule derivationRule, DynamicObject analysisModel) {
        this.derivationRule = derivationRule;
        this.analysisModel = analysisModel;
    }

    /**
     * Runs the query immediately; `buildAlgoX` builds the identical entity, fields and filter but
     * defers execution.
     */
    public DataSet build(Map<String, Object> paramMap) {
        String entityNumber = PACommonConstans.buildEntityName(analysisModel.getString("tablenumber"));
        String fields = getFields(paramMap);
        QFilter qFilter = getQFilter(paramMap);
        logger.info(String.format("[FI-PA]DerivationSenderBuildExecutor Build success! entityNumber:%s, fields:%s, qFilter:%s", entityNumber, fields, qFilter));
        return QueryServiceHelper.queryDataSet(ALGO, entityNumber, fields, qFilter.toArray(), null);
    }

    public OrmInput buildAlgoX(Map<String, Object> paramMap) {
        String entityNumber = PACommonConstans.buildEntityName(analysisModel.getString("tablenumber"));
        String fields = getFields(paramMap);
        QFilter qFilter = getQFilter(paramMap);
        logger.info(String.format("[FI-PA]DerivationSenderBuildExecutor BuildAlgoX success! entityNumber:%s, fields:%s, qFilter:%s", entityNumber, fields, qFilter));
        return new OrmInput(ALGO, entityNumber, fields, qFilter.toArray());
    }

    private String getFields(Map<String, Object> paramMap) {
        // Mapping fields are appended to this list below, so it must accept additions.
        List<String> fieldList = ModelUtil.getModelFieldList(this.analysisModel);
        DynamicObjectCollection sourceEntryEntity = derivationRule.getMtSourceEntryEntity();
        for (DynamicObject dy : sourceEntryEntity) {
            DynamicObject sourceDy = dy.getDynamicObject("mt_source");
            String type = sourceDy.getString("dimensiontype");
            String number = sourceDy.getString("number");
            String mtSourceFieldNumber = dy.getString("mt_sourcefield_number");
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(type);
            // Only basedata and assistant-data dimensions add a field. A dimension "dept" with
            // source field "name" gives the path "dept.name", which is then converted to the
            // model's alias form.
            if(DimensionTypeEnum.DATABASE == dimensionTypeEnum ||DimensionTypeEnum.ASSISTANTDATA == dimensionTypeEnum){
                String sourceField = number+"."+mtSourceFieldNumber;
                String sourceFieldFormat = FieldUtil.modelFormatAlias(sourceField);
                fieldList.add(sourceFieldFormat);
            }

        }
        DynamicObjectCollection targetEntryEntity = derivationRule.getMtTargetEntryEntity();
        // Every target entry is added here, unlike the receiver side, which takes only the first.
        for (DynamicObject dy : targetEntryEntity) {
            DynamicObject targetDy = dy.getDynamicObject("mt_target");
            String type = targetDy.getString("dimensiontype");
            String number = targetDy.getString("number");
            String mtTargetFieldNumber = dy.getString("mt_targetfield_number");
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(type);
            if(DimensionTypeEnum.DATABASE == dimensionTypeEnum ||DimensionTypeEnum.ASSISTANTDATA == dimensionTypeEnum){
                String targetField = number+"."+mtTargetFieldNumber;
                String targetFieldFormat = FieldUtil.modelFormatAlias(targetField);
                fieldList.add(targetFieldFormat);
            }

        }
        return String.join(",", fieldList);
    }

    /**
     * 动态构建代理数据QFilter
     */
    private QFilter getQFilter(Map<String, Object> paramMap) {
        // Same fixed base condition as the allocation sender: source data status, used collect
        // status, actual situation type.
        QFilter qFilter = new QFilter("datastatus", "=", DataStatusEnum.SOURCE.getLongCode())
                .and(new QFilter("collectstatus", "=", OperationStatusEnum.USED.getLongCode()))
                .and(new QFilter("situationtype", "=", PASituationTypeEnum.ACTUAL.getLongCode()));

        // The helpers discard their results, relying on `and` extending `qFilter` itself.
        // Dimension conditions are added before send-entry conditions.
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
        DynamicObjectCollection senderEntry = derivationRule.getSendEntryEntity();
        // 分析模型维度列表
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");

        // Set when any send entry's dimension number equals the model's account dimension number,
        // which suppresses the parameter account filter below.
        boolean flag = false;
        // 分析模型中的科目维度
        DynamicObject accountDynamicObject = dimensionEntry.stream().filter(dy -> StringUtils.equals(DimensionNecessityEnum.ACCOUNT.getCode(), dy.getString("necessity_dim"))).findFirst().orElse(null);
        if (accountDynamicObject != null) {
            String accountNumber = accountDynamicObject.getDynamicObject("dimension").getString("number");
            // 发送方是否包含科目维度
            for (DynamicObject sendDynamicObject : senderEntry) {
                if (StringUtils.equals(accountNumber, sendDynamicObject.getDynamicObject("senddimension").getString("number"))) {
                    flag = true;
                }
            }
        }

        Object orgObj = paramMap.get("org_field");
        Object periodObj = paramMap.get("period");
        Object accountObj = paramMap.get("account");
        // Missing keys yield null; a stored value that is not a Date makes these casts throw
        // ClassCastException.
        Date startDate = (Date) paramMap.get("range_startdate");
        Date endDate = (Date) paramMap.get("range_enddate");

        // 判断维度类型，并进行相应过滤
        for (DynamicObject dim : dimensionEntry) {
            // 维度模型编码
            String number = dim.getDynamicObject("dimension").getString("number");
            // 维度设置的过滤必须条件
            DimensionNecessityEnum necessityEnum = DimensionNecessityEnum.getEnum(dim.getString("necessity_dim"));

            if (necessityEnum != null) {
                // Dimensions with another necessity, or none, contribute no condition.
                switch (necessityEnum) {
                    case ORG:
                        // 维度值与组织视图进行过滤
                        PAExecutorHelper.processCommonFilter(qFilter, number, orgObj);
                        break;
                    case PERIOD:
                        // 视图有期间，用期间，否则用期间范围
                        if (Objects.isNull(periodObj)) {
                            PAExecutorHelper.processTimeDimFilter(qFilter, number, startDate, endDate);
                        } else {
                            PAExecutorHelper.processCommonFilter(qFilter, number, periodObj);
                        }
                        break;
                    // Last case, so no break is needed.
                    case ACCOUNT:
                        // 发送方已按科目维度过滤时，不再按视图科目过滤
                        if (!flag) {
                            PAExecutorHelper.processCommonFilter(qFilter, number, accountObj);
                        }
                }
            }
        }
    }

    /**
     * 发送方模型过滤器，过滤条件为发送方
     *
     * @param qFilter 过滤器
     */
    private void processQFilterBySenderEntry(QFilter qFilter) {
        // Unlike the allocation sender, the value model is taken directly from the entry's
        // `dimensiontype_basedata` with no lookup of a dimension source. Number and type are read
        // through dotted property paths.
        DynamicObjectCollection senderEntry = derivationRule.getSendEntryEntity();
        for (DynamicObject sendDynamicObject : senderEntry) {
            // 维度编码与维度类型
            String number = sendDynamicObject.getString("senddimension.number");
            String type = sendDynamicObject.getString("senddimension.dimensiontype");
            // 过滤条件标识 IN和NOT_IN分别表示等于和不等于
            String sendCondition = sendDynamicObject.getString("combofield");
            // 发送方值标识
            String text = sendDynamicObject.getString("dimensiontext_tag");
            // 当前发送方取值模型
            String baseEntityId = sendDynamicObject.getString("dimensiontype_basedata");

            // The value stays empty unless the condition is IN or NOT_IN. Here `getDimValue` is
            // given only the type and the text tag.
            String value = "";
            FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(sendCondition);
            if(conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN){
                value = ModelUtil.getDimValue(type,text);
            }

            QFilter dimQFilter = ModelUtil.getDimQFilter(type, number, baseEntityId, sendCondition,value);
            // Conditions accumulate with AND, so each send entry narrows the result further.
            qFilter.and(dimQFilter);
        }
    }
}
