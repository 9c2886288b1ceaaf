/*
 * Prepares the write targets for a summary step over an analysis model. It first reads the model
 * and log configs from the ConfigDTOManager. From the model it derives the ordinary measure
 * numbers and three RowMeta layouts: full insert, measures-plus-id update, and detail update. Each
 * DbOutput getter then pairs one layout with a model or detail table name to build batch SQL. All
 * state is filled once by initBusiness when the constructor receives a non-null manager. With a
 * null manager every field stays null, and the DbOutput getters must not be called.
 */
package kd.fi.pa.enginealgox.model.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DbOutput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enginealgox.utils.SqlUtil;
import kd.fi.pa.enums.MeasureTypeEnum;

/**
 * 汇总 - 业务DTO (数据流操作对象)
 */
public class SummaryBusinessDTO extends AbstractBusinessDTO{

    /**
     * 模型配置DTO
     */
    private AnalysisModelConfigDTO modelConfigDTO = null;
    /**
     * 日志配置DTO
     */
    private LogConfigDTO logConfigDTO = null;

    /**
     * 模型中的普通度量字段编号(number)集合
     */
    private List<String> ordinaryMeasureNumberList = null;

    /**
     * 插入模型的 RowMeta
     */
    private RowMeta insertModelRowMeta = null;

    /**
     * 更新模型的 RowMeta
     */
    private RowMeta updateModelRowMeta = null;

    /**
     * 更新模型明细的 RowMeta
     */
    private RowMeta updateModelDetailRowMeta = null;

    /**
     * A null manager skips initBusiness, so every config, list and layout field keeps its null
     * initial value.
     */
    public SummaryBusinessDTO(ConfigDTOManager configDTOManager){
        super(configDTOManager);
        if(configDTOManager!=null){
            initBusiness();
        }
    }

    /**
     * Order matters here. The model config must be read before any helper runs, because each
     * helper reads the analysis model from it. The ordinary measure list must also be built before
     * initUpdateModelRowMeta, which copies it. The method is final, so the call from the
     * constructor always runs this body.
     */
    @Override
    public final void initBusiness() {
        ConfigDTOManager configDTOManager = this.getConfigDTOManager();

        this.modelConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        this.logConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.LOG);

        this.ordinaryMeasureNumberList = this.initOrdinaryMeasureNumberList();

        this.insertModelRowMeta = this.initInsertModelRowMeta();
        this.updateModelRowMeta = this.initUpdateModelRowMeta();
        this.updateModelDetailRowMeta = this.initUpdateModelDetailRowMeta();
    }

    /**
     * 初始化 模型中的普通度量字段编号(number)集合
     */
    private List<String> initOrdinaryMeasureNumberList(){
        // Walks measure_entry in row order and keeps the number of each measure whose type is
        // ordinary. For example, entries A (ordinary), B (another type) and C (ordinary) yield [A,
        // C]. An empty entry gives an empty list, which later makes the update layout just id.
        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");

        List<String> resultList = new ArrayList<>(measureEntry.size());
        DynamicObject measure;
        String measureType;
        for(DynamicObject entry : measureEntry){
            measure = entry.getDynamicObject("measure");
            measureType = measure.getString("measuretype");
            // The enum code is turned into a String because measuretype is read as a string.
            // Comparing from the constant side means a null measuretype simply fails the match
            // instead of throwing.
            if(String.valueOf(MeasureTypeEnum.ORDINARY.getCode()).equals(measureType)){
                resultList.add(measure.getString("number"));
            }
        }

        return resultList;
    }

    /**
     * 初始化 插入模型的 RowMeta
     */
    private RowMeta initInsertModelRowMeta(){
        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        // The insert layout is the whole model layout as ModelUtil builds it, with no field
        // filter.
        return ModelUtil.getModelRowMeta(analysisModel);
    }

    /**
     * 初始化 更新模型的 RowMeta
     */
    private RowMeta initUpdateModelRowMeta(){
        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        // The update layout is the ordinary measures followed by id, so [A, C] gives A, C, id.
        // Dimensions and non-ordinary measures are not in this layout.
        List<String> fieldList = new ArrayList<>(this.ordinaryMeasureNumberList.size());
        // 模型普通度量字段
        fieldList.addAll(this.ordinaryMeasureNumberList);
        // 主键索引列
        fieldList.add("id");

        return ModelUtil.getModelRowMeta(analysisModel,fieldList);
    }

    /**
     * 初始化 更新模型明细的 RowMeta
     */
    private RowMeta initUpdateModelDetailRowMeta(){
        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        // The detail update columns are operationstatus, summaryid, sourceformid and sourcebillid,
        // followed by id as the key column. The capacity of 2 is only a starting size, and the
        // list grows to hold all five.
        List<String> basicFields = new ArrayList<>(2);
        basicFields.add("operationstatus");
        basicFields.add("summaryid");
        basicFields.add("sourceformid");
        basicFields.add("sourcebillid");

        List<String> fieldList = new ArrayList<>(basicFields.size());
        fieldList.addAll(basicFields);
        // 主键索引列
        fieldList.add("id");

        // Built from the model detail layout rather than the model layout, so these names are
        // resolved against the detail entity.
        return ModelUtil.getModelDetailRowMeta(analysisModel,fieldList);
    }

    /**
     * 获取插入模型的DbOutput (批量插入方式)
     * @return DbOutput
     */
    public DbOutput getInsertModelDbOutput(){
        // Each call builds a fresh SQL string and DbOutput. The same RowMeta is given to SqlUtil
        // and to DbOutput, so both describe the same columns against the model table.
        String insertModelSQL = SqlUtil.getInsertSQL(this.insertModelRowMeta,this.modelConfigDTO.getModelTableNumber());
        return new DbOutput("fias",insertModelSQL,this.insertModelRowMeta);
    }

    /**
     * 获取更新模型的DbOutput (批量更新方式)
     * @return DbOutput
     */
    public DbOutput getUpdateModelDbOutput(){
        // Pairs the measures-plus-id layout with the model table name, so the rows written here
        // must carry those columns.
        String modelUpdateSQL = SqlUtil.getUpdateSQL(this.updateModelRowMeta,this.modelConfigDTO.getModelTableNumber());
        return new DbOutput("fias",modelUpdateSQL,this.updateModelRowMeta);
    }

    /**
     * 获取更新模型明细的DbOutput (批量更新方式)
     * @return DbOutput
     */
    public DbOutput getUpdateModelDetailDbOutput(){
        // Uses the detail table name from the model config together with the detail layout built
        // in initUpdateModelDetailRowMeta.
        String modelDetailUpdateSQL = SqlUtil.getUpdateSQL(this.updateModelDetailRowMeta,this.modelConfigDTO.getModelDetailTableNumber());
        return new DbOutput("fias",modelDetailUpdateSQL,this.updateModelDetailRowMeta);
    }

    // # getter

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return this.modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return this.logConfigDTO;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by a caller are visible through
     * this DTO.
     */
    public List<String> getOrdinaryMeasureNumberList() {
        return this.ordinaryMeasureNumberList;
    }

    public RowMeta getInsertModelRowMeta() {
        return this.insertModelRowMeta;
    }

    public RowMeta getUpdateModelRowMeta() {
        return this.updateModelRowMeta;
    }

    public RowMeta getUpdateModelDetailRowMeta() {
        return this.updateModelDetailRowMeta;
    }
}
