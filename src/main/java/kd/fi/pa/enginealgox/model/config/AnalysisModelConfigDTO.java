/*
 * Loads an analysis model by id through the business data cache and derives from it the names and
 * field lists the engine needs. The model and detail entity and table names are all built from the
 * model's tablenumber. The dimension and measure numbers are listed in entry order. Everything is
 * computed once in the constructor, and a null id leaves every derived field null. The measure
 * list here keeps all measure types, unlike the ordinary-only list in SummaryBusinessDTO.
 */
package kd.fi.pa.enginealgox.model.config;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.constant.PACommonConstans;

/**
 * 配置DTO - 分析模型配置信息
 */
public class AnalysisModelConfigDTO extends AbstractConfigDTO{

    private static final long serialVersionUID = 1830493933685202977L;
    /**
     * 分析模型ID
     */
    private final Long analysisModelId;

    // # 分析模型 及 配置信息

    /**
     * 分析模型基本数据
     */
    private DynamicObject analysisModel = null;

    /**
     * 分析模型对应实体的编号
     */
    private String modelEntityNumber = null;

    /**
     * 分析模型对应表的编号
     */
    private String modelTableNumber = null;

    /**
     * 分析模型对应 [分录] 实体的编号
     */
    private String modelDetailEntityNumber = null;

    /**
     * 分析模型对应 [分录] 表的编号
     */
    private String modelDetailTableNumber = null;

    /**
     * 模型中的维度字段编号(number)集合
     */
    private List<String> modelDimensionNumberList = null;

    /**
     * 模型中的度量字段编号(number)集合
     */
    private List<String> modelMeasureNumberList = null;

    /**
     * The id is stored in every case, but only a non-null id triggers loading.
     */
    public AnalysisModelConfigDTO(Long analysisModelId){
        this.analysisModelId = analysisModelId;
        if(analysisModelId!=null){
            this.initConfig();
        }
    }

    @Override
    public final void initConfig(){
        // initModelBasic must run first, because both list builders read the analysisModel it
        // sets.
        this.initModelBasic();
        this.initModelDimension();
        this.initModelMeasure();
    }

    /**
     * 初始化 分析模型基本信息
     */
    private void initModelBasic(){
        // The model is loaded by id as a pa_analysismodel entity. All four names come from the
        // same tablenumber value through the PACommonConstans builders, so the model and its
        // detail always share that base.
        this.analysisModel = BusinessDataServiceHelper.loadSingleFromCache(this.analysisModelId, "pa_analysismodel");
        this.modelEntityNumber = PACommonConstans.buildEntityName(this.analysisModel.getString("tablenumber"));
        this.modelTableNumber = PACommonConstans.buildTableName(this.analysisModel.getString("tablenumber"));
        this.modelDetailEntityNumber = PACommonConstans.buildDetailEntityName(this.analysisModel.getString("tablenumber"));
        this.modelDetailTableNumber = PACommonConstans.buildDetailTableName(this.analysisModel.getString("tablenumber"));
    }

    /**
     * 初始化 模型中的维度字段 编号(number)集合
     */
    private void initModelDimension(){
        // Produces one number per dimension_entry row, in row order; a model with no dimension
        // rows gives an empty list.
        DynamicObjectCollection dimensionEntry = this.analysisModel.getDynamicObjectCollection("dimension_entry");
        this.modelDimensionNumberList = dimensionEntry.stream()
                .map(dy -> dy.getDynamicObject("dimension")
                        .getString("number"))
                .collect(Collectors.toList());
    }

    /**
     * 初始化 模型中的度量字段 编号(number)集合
     */
    private void initModelMeasure(){
        // Follows the same pattern over measure_entry with no filter on measure type, so ordinary
        // and all other measures appear.
        DynamicObjectCollection measureEntry = this.analysisModel.getDynamicObjectCollection("measure_entry");
        this.modelMeasureNumberList = measureEntry.stream()
                .map(dy -> dy.getDynamicObject("measure")
                        .getString("number"))
                .collect(Collectors.toList());
    }

    // # getter

    public Long getAnalysisModelId() {
        return analysisModelId;
    }

    public DynamicObject getAnalysisModel() {
        // Returns the loaded object itself; SummaryBusinessDTO reads its measure entries and
        // passes it to ModelUtil.
        return analysisModel;
    }

    public String getModelEntityNumber() {
        return modelEntityNumber;
    }

    public String getModelTableNumber() {
        return modelTableNumber;
    }

    public String getModelDetailEntityNumber() {
        return modelDetailEntityNumber;
    }

    public String getModelDetailTableNumber() {
        return modelDetailTableNumber;
    }

    public List<String> getModelDimensionNumberList() {
        return modelDimensionNumberList;
    }

    public List<String> getModelMeasureNumberList() {
        return modelMeasureNumberList;
    }

    @Override
    public String toString() {
        // Prints every field, including the whole loaded model object.
        return "AnalysisModelConfigDTO{" +
                "analysisModelId=" + analysisModelId +
                ", analysisModel=" + analysisModel +
                ", modelEntityNumber='" + modelEntityNumber + '\'' +
                ", modelTableNumber='" + modelTableNumber + '\'' +
                ", modelDetailEntityNumber='" + modelDetailEntityNumber + '\'' +
                ", modelDetailTableNumber='" + modelDetailTableNumber + '\'' +
                ", modelDimensionNumberList=" + modelDimensionNumberList +
                ", modelMeasureNumberList=" + modelMeasureNumberList +
                '}';
    }
}
