/*
 * Runs one AlgoX job that summarizes analysis-model data. It reads the model table and the model
 * detail table through filtered ORM inputs and co-groups them on every model dimension with
 * SummarySumCoCroupFunction. The result is split by collectstatus and dbstatus into three outputs:
 * insert summary rows, update summary rows and update detail rows. Both inputs share one filter
 * recipe: operationstatus must equal the UNUSED code, the org and period dimensions are narrowed
 * from the log parameter map, and an allocation rule's receiver org condition is ANDed in when one
 * applies. The session is committed with a two-hour timeout once all three outputs are declared.
 */
package kd.fi.pa.enginealgox.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DbOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.summary.SummarySumCoCroupFunction;
import kd.fi.pa.enginealgox.model.business.SummaryBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.helper.PAExecutorHelper;

public class SummaryAlgoXService {

    private static final Log logger = LogFactory.getLog(SummaryAlgoXService.class);
    /**
     * The class name is used as the key in the first argument of both OrmInputs built here.
     */
    private static final String ALGO_KEY = SummaryAlgoXService.class.getName();

    public void execute(ConfigDTOManager configDTOManager){
        this.execute(new SummaryBusinessDTO(configDTOManager));
    }

    public void execute(SummaryBusinessDTO summaryBusinessDTO){
        logger.info("[FI-PA]AlgoXExecute SummaryAlgoXService execute begin!");
        JobSession jobSession = AlgoX.createSession("pa_business_summary",
                ResManager.loadKDString("盈利能力分析业务处理-汇总", "SummaryAlgoXService_0", "fi-pa-business"));
        this.summaryProcess(jobSession, summaryBusinessDTO);
        //数据输出
        jobSession.commit(2, TimeUnit.HOURS);
        logger.info("[FI-PA]AlgoXExecute SummaryAlgoXService execute end!");
    }

    /**
     * Splits the co-grouped rows into three outputs. Rows with collectstatus 1 and dbstatus 1 are
     * inserted into the model, rows with collectstatus 1 and dbstatus 2 update the model, and rows
     * with collectstatus 0 update the detail table.
     */
    private void summaryProcess(JobSession jobSession, SummaryBusinessDTO summaryBusinessDTO){
        //构造汇总数据业务
        DataSetX modelDataSetX = this.pretreatmentModelData(jobSession, summaryBusinessDTO);

        //构成汇总流程
        //已汇总数据
        DataSetX sumDataSetX = modelDataSetX.filter("collectstatus = 1");

        //新增已汇总数据
        DataSetX addSumDataSetX = sumDataSetX.filter("dbstatus = 1");
        // A collectstatus 1 row whose dbstatus is neither 1 nor 2 matches neither filter and is
        // written to no output.
        DataSetX addSumResultDataSetX = addSumDataSetX.map(new BasicResultMapFunction(addSumDataSetX.getRowMeta(), summaryBusinessDTO.getInsertModelRowMeta()));

        //更新已汇总数据
        DataSetX updateSumDataSetX = sumDataSetX.filter("dbstatus = 2");
        DataSetX updateSumResultDataSetX = updateSumDataSetX.map(new BasicResultMapFunction(updateSumDataSetX.getRowMeta(), summaryBusinessDTO.getUpdateModelRowMeta()));


        //明细 输出
        DataSetX detailDataSetX = modelDataSetX.filter("collectstatus = 0");
        // Rows with a collectstatus other than 0 or 1 reach none of the three outputs.
        DataSetX updateDetailResultDataSetX = detailDataSetX.map(new BasicResultMapFunction(detailDataSetX.getRowMeta(), summaryBusinessDTO.getUpdateModelDetailRowMeta()));

        // 输出新增及更新的数据
        DbOutput insertModelDbOutput = summaryBusinessDTO.getInsertModelDbOutput();
        DbOutput updateModelDbOutput = summaryBusinessDTO.getUpdateModelDbOutput();
        DbOutput updateModelDetailDbOutput = summaryBusinessDTO.getUpdateModelDetailDbOutput();

        // All three outputs belong to the same session, so they are written by the single commit
        // in execute.
        addSumResultDataSetX.output(insertModelDbOutput);
        updateSumResultDataSetX.output(updateModelDbOutput);
        updateDetailResultDataSetX.output(updateModelDetailDbOutput);
    }


    /**
     * Reads the model and detail inputs with matching filters and co-groups them.
     * SummarySumCoCroupFunction receives both row metas plus the model entity number and the
     * measure lists, and it is expected to emit the collectstatus and dbstatus columns that
     * summaryProcess filters on.
     */
    private DataSetX pretreatmentModelData(JobSession jobSession, SummaryBusinessDTO summaryBusinessDTO){


        //模型配置
        AnalysisModelConfigDTO modelConfigDTO = summaryBusinessDTO.getModelConfigDTO();

        //接入汇总模型数据集
        OrmInput modelOrmInput = this.buildModel(summaryBusinessDTO);
        DataSetX modelDataSetX =  jobSession.fromInput(modelOrmInput);

        OrmInput modelDetailOrmInput = this.buildModelDetail(summaryBusinessDTO);
        DataSetX modelDetailDataSetX = jobSession.fromInput(modelDetailOrmInput);

        CoGroupDataSetX coGroupDataSetX = modelDataSetX.coGroup(modelDetailDataSetX, new SummarySumCoCroupFunction(modelDataSetX.getRowMeta(),
                modelDetailDataSetX.getRowMeta(), modelConfigDTO.getModelEntityNumber(), modelConfigDTO.getModelMeasureNumberList(),
                summaryBusinessDTO.getOrdinaryMeasureNumberList()));

        // The summary and detail tables share dimension column names, so each dimension number is
        // used on both sides. For example, three dimensions give three on calls and a three-column
        // key.
        for(String number : modelConfigDTO.getModelDimensionNumberList()){
            coGroupDataSetX = coGroupDataSetX.on(number, number);
        }

        return coGroupDataSetX;
    }

    //构造请求
    private OrmInput buildModel(SummaryBusinessDTO summaryBusinessDTO){
        //模型配置
        AnalysisModelConfigDTO modelConfigDTO = summaryBusinessDTO.getModelConfigDTO();
        //日志配置
        LogConfigDTO logConfigDTO = summaryBusinessDTO.getLogConfigDTO();

        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        Map<String, Object> paramMap = logConfigDTO.getParamMap();
        //构建模型请求
        String modelEntityNumber = modelConfigDTO.getModelEntityNumber();
        String fields = processModelFields(analysisModel);
        //重新构造paramMap，移除影响到后续场景处理对象
        Map<String, Object> newParamMap = new HashMap<>(paramMap.size());
        newParamMap.putAll(paramMap);
        // This call must come before processModelCommonQFilter. If it returns a receiver filter it
        // has already removed org_field from the copy, so the common filter gets null for the org
        // dimension and the receiver condition narrows the org instead.
        QFilter orgFilter = processRuleOrg(summaryBusinessDTO.getConfigDTOManager(), analysisModel, newParamMap);
        QFilter qFilter = processModelCommonQFilter(newParamMap, analysisModel);
        // orgFilter is null when there is no allocation config, no ORG dimension or no receiver
        // entry for it, and in that case the common filter is used alone.
        if(null != orgFilter){
            qFilter = qFilter.and(orgFilter);
        }
        // The field list becomes the select list, and the combined filter is passed as an array.
        return new OrmInput(ALGO_KEY, modelEntityNumber, fields, qFilter.toArray());
    }
    //构造请求
    private OrmInput buildModelDetail(SummaryBusinessDTO summaryBusinessDTO){
        //模型配置
        AnalysisModelConfigDTO modelConfigDTO = summaryBusinessDTO.getModelConfigDTO();
        //日志配置
        LogConfigDTO logConfigDTO = summaryBusinessDTO.getLogConfigDTO();

        DynamicObject analysisModel = modelConfigDTO.getAnalysisModel();
        Map<String, Object> paramMap = logConfigDTO.getParamMap();
        //构建模型详细数据请求
        String modelDetailEntityNumber = modelConfigDTO.getModelDetailEntityNumber();
        String fields = processModelDetailFields(analysisModel);
        //重新构造paramMap，移除影响到后续场景处理对象
        Map<String, Object> newParamMap = new HashMap<>(paramMap.size());
        newParamMap.putAll(paramMap);
        QFilter orgFilter = processRuleOrg(summaryBusinessDTO.getConfigDTOManager(), analysisModel, newParamMap);
        QFilter qFilter = processModelCommonQFilter(newParamMap, analysisModel);
        if(null != orgFilter){
            qFilter = qFilter.and(orgFilter);
        }
        return new OrmInput(ALGO_KEY, modelDetailEntityNumber, fields, qFilter.toArray());
    }

    /**
     * Returns a filter for the org dimension taken from the allocation rule's receiver entries, or
     * null. Only the first dimension entry marked ORG and the first receiver entry with the same
     * dimension number are used. Once such an entry is found, org_field is removed from paramMap.
     */
    private QFilter processRuleOrg(ConfigDTOManager configDTOManager, DynamicObject analysisModel, Map<String, Object> paramMap){
        AllocationRuleConfigDTO allocationRuleConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.ALLOCATION);
        if(allocationRuleConfigDTO != null){
            AllocationRule allocationRule = allocationRuleConfigDTO.getAllocationRule();
            DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
            DynamicObjectCollection receiverEntry = allocationRule.getReceiverEntry();

            DynamicObject orgDynamicObject = dimensionEntry.stream().filter(dy -> StringUtils.equals(DimensionNecessityEnum.ORG.getCode(), dy.getString("necessity_dim")))
                    .findFirst().orElse(null);
            if(orgDynamicObject != null){
                String orgNumber = orgDynamicObject.getDynamicObject("dimension").getString("number");
                //找到对应的配置信息
                for(DynamicObject receiverDynamicObject : receiverEntry){
                    if(StringUtils.equals(orgNumber, receiverDynamicObject.getDynamicObject("receivedimension").getString("number"))){
                        // These values are read from the matched receiver entry. The dimension
                        // number read here equals orgNumber because of the match above.
                        String type = receiverDynamicObject.getString("receivedimtype");
                        String number = receiverDynamicObject.getDynamicObject("receivedimension").getString("number");
                        String receiveCondition = receiverDynamicObject.getString("comboreceive");
                        String idStr = receiverDynamicObject.getString("receivedimid");
                        String valueStr = receiverDynamicObject.getString("receivedimvalue");
                        String text = receiverDynamicObject.getString("receivedimensiontext_tag");

                        String value = "";
                        FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(receiveCondition);
                        // A dimension value is built only for IN and NOT_IN. For every other
                        // condition the value passed on stays "".
                        if(conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN){
                            value = ModelUtil.getDimValue(type, text, idStr, valueStr);
                        }
                        //处理过滤
                        QFilter receiverOrgFilter = ModelUtil.getDimQFilter(type, number, null, receiveCondition, value);
                        //最后处理特殊组织
                        //特殊组织
                        QFilter orgFilter = PAExecutorHelper.processCommonFilter(null, number, paramMap.remove("org_field"));
                        // When the special-org helper yields a filter, it is ORed in so that a row
                        // passes if it meets either the receiver condition or the org parameter.
                        if(orgFilter != null){
                            receiverOrgFilter = receiverOrgFilter.or(orgFilter);
                        }
                        return receiverOrgFilter;
                    }
                }
            }
        }

        // This null result is returned when there is no allocation config, when the model has no
        // ORG dimension, or when no receiver entry matches.
        return null;
    }

    private String processModelFields(DynamicObject analysisModel){
        List<String> fieldList = ModelUtil.getModelFieldList(analysisModel);

        // The model's field names are joined with commas into the select string that OrmInput
        // expects.
        return String.join(",", fieldList);
    }

    private String processModelDetailFields(DynamicObject analysisModel){
        List<String> fieldList = ModelUtil.getModelDetailFieldList(analysisModel);
        return String.join(",", fieldList);
    }

    /**
     * Starts from operationstatus equal to the UNUSED code. For each dimension entry marked ORG or
     * PERIOD, it hands that filter to PAExecutorHelper together with the dimension number and the
     * matching parameter ("org_field" or "period").
     */
    private QFilter processModelCommonQFilter(Map<String, Object> paramMap, DynamicObject analysisModel){
        QFilter qFilter = new QFilter("operationstatus", "=", OperationStatusEnum.UNUSED.getLongCode());
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        for(DynamicObject dim : dimensionEntry){
            String number = dim.getDynamicObject("dimension").getString("number");
            //必要维度单独处理
            DimensionNecessityEnum necessityEnum = DimensionNecessityEnum.getEnum(dim.getString("necessity_dim"));
            // Dimensions with no necessity, or with a necessity other than ORG and PERIOD, add
            // nothing to the filter.
            if(necessityEnum != null){
                switch (necessityEnum){
                    case ORG: // 组织
                        PAExecutorHelper.processCommonFilter(qFilter, number, paramMap.get("org_field"));
                        break;
                    case PERIOD: // 期间
                        PAExecutorHelper.processCommonFilter(qFilter, number, paramMap.get("period"));
                        break;
                    default:
                        break;
                }
            }
        }
        return qFilter;
    }

}
