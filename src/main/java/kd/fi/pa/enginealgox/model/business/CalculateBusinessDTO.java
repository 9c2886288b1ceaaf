/*
 * Gathers, from the analysis model in a ConfigDTOManager, the settings a calculation run needs. It
 * finds the period dimension, collects the calculation-type measures with their dimension
 * attributes, and builds row structures for inserting and updating model rows. initBusiness fills
 * the fields in a fixed order: the configs come first because every scan reads the analysis model.
 * The update row structure is built last because it is made from the calculation measure list.
 * getUpdateModelDbOutput turns that update structure into an update statement on the main model
 * table.
 */
package kd.fi.pa.enginealgox.model.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DbOutput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.pa.enginealgox.constant.BusinessAlgoXConstant;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enginealgox.utils.SqlUtil;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.MeasureTypeEnum;

public class CalculateBusinessDTO extends AbstractBusinessDTO {

    // region 业务属性

    private AnalysisModelConfigDTO modelConfigDTO = null;

    private LogConfigDTO logConfigDTO = null;

    /**
     * Number of the first dimension entry marked as the period dimension, or null when the model
     * has none.
     */
    private String periodNumber;

    /**
     * The dimensionsource.number of that same period dimension entry.
     */
    private String periodSourceNumber;

    /**
     * The group_id of that same period dimension entry.
     */
    private Long periodTypeId;

    /**
     * Numbers of the calculation-type measures, in measure entry order.
     */
    private List<String> calMeaNumberList = null;

    /**
     * Built with the same filter and order as calMeaNumberList, so index i of both lists refers to
     * the same measure.
     */
    private List<String> calMeaAttrNumberList = null;

    /**
     * Maps each calculation measure number to the measure.number value read from that measure.
     */
    private Map<String, String> calMeaMappingMap = null;

    /**
     * Maps a calculation measure number to the quarter or year aggregation constant; measures
     * whose attribute holds neither have no key.
     */
    private Map<String, String> calAttrMappingMap = null;

    private RowMeta insertModelRowMeta = null;

    private RowMeta updateModelRowMeta = null;

    // endregion

    public CalculateBusinessDTO(ConfigDTOManager configDTOManager) {
        super(configDTOManager);
        if (configDTOManager != null) {
            initBusiness();
        }
    }

    // region 初始化配置DTO

    @Override
    public final void initBusiness() {

        ConfigDTOManager configDTOManager = this.getConfigDTOManager();
        this.modelConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        this.logConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.LOG);
        this.periodNumber = initPeriodNumber();
        this.periodSourceNumber = initPeriodSourceNumber();
        this.periodTypeId = initPeriodTypeId();
        this.calMeaNumberList = initCalMeaNumberList();
        this.calMeaAttrNumberList = initCalMeaAttrNumberList();
        this.calMeaMappingMap = initCalMeaMappingMap();
        this.calAttrMappingMap = initCalAttrMappingMap();
        this.insertModelRowMeta = initInsertModelRowMeta();
        // Must stay after initCalMeaNumberList, because the update structure is built from
        // calMeaNumberList.
        this.updateModelRowMeta = initUpdateModelRowMeta();
    }

    // endregion 初始化配置DTO

    // region 初始化业务属性

    /**
     * 获取期间维度编号
     */
    private String initPeriodNumber() {

        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        // The first entry whose necessity_dim equals the period code wins, and the loop returns at
        // once; later period entries are ignored.
        for (DynamicObject entry : dimensionEntry) {
            String necessity = entry.getString("necessity_dim");
            if(DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                DynamicObject dimension = entry.getDynamicObject("dimension");
                return dimension.getString("number");
            }
        }

        return null;
    }

    /**
     * 获取期间维度的基础资料的编号
     */
    private String initPeriodSourceNumber() {

        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject entry : dimensionEntry) {
            String necessity = entry.getString("necessity_dim");
            if(DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                DynamicObject dimension = entry.getDynamicObject("dimension");
                return dimension.getString("dimensionsource.number");
            }
        }

        return null;
    }

    /**
     * 获取期间维度的期间类型
     */
    private Long initPeriodTypeId() {

        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject entry : dimensionEntry) {
            String necessity = entry.getString("necessity_dim");
            if(DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                DynamicObject dimension = entry.getDynamicObject("dimension");
                return dimension.getLong("group_id");
            }
        }

        return null;
    }

    /**
     * 计算口径的度量编号列表
     */
    private List<String> initCalMeaNumberList() {

        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        // The capacity is the number of measure entries, an upper bound, because only calculation
        // measures are added.
        List<String> resultList = new ArrayList<>(measureEntry.size());
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String measureType = measure.getString("measuretype");
            // measuretype is stored as a string, so the enum code is turned into a string before
            // the compare.
            if(String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measureType)) {
                resultList.add(measure.getString("number"));
            }
        }

        return resultList;
    }

    /**
     * 计算口径的度量编号的维度属性
     */
    private List<String> initCalMeaAttrNumberList() {

        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        List<String> resultList = new ArrayList<>(measureEntry.size());
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String measureType = measure.getString("measuretype");
            if(String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measureType)) {
                resultList.add(measure.getString("dimensionattrnb"));
            }
        }

        return resultList;
    }

    /**
     * 计算口径的度量与计算口径的映射
     */
    private Map<String, String> initCalMeaMappingMap() {

        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        Map<String, String> resultMap = new HashMap<>();
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String measureType = measure.getString("measuretype");
            if(String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measureType)) {
                // Keyed by measure number, so if two entries share a number the later one
                // overwrites the earlier.
                resultMap.put(measure.getString("number"), measure.getString("measure.number"));
            }
        }

        return resultMap;
    }

    /**
     * 计算口径的度量与计算口径对应的季、年期间的映射
     */
    private Map<String, String> initCalAttrMappingMap() {

        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        Map<String, String> resultMap = new HashMap<>();
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String measureType = measure.getString("measuretype");
            if(String.valueOf(MeasureTypeEnum.CALCULATION.getCode()).equals(measureType)) {
                String number = measure.getString("number");
                String dimAttrNumber = measure.getString("dimensionattrnb");
                // The quarter check comes first, so an attribute containing both the quarter and
                // the year constant maps to quarter. The attribute value must be present for every
                // calculation measure, since contains is called on it directly.
                if(dimAttrNumber.contains(BusinessAlgoXConstant.QUARTER_AGG_PERIOD)) {
                    resultMap.put(number, BusinessAlgoXConstant.QUARTER_AGG_PERIOD);
                }else if (dimAttrNumber.contains(BusinessAlgoXConstant.YEAR_AGG_PERIOD)) {
                    resultMap.put(number, BusinessAlgoXConstant.YEAR_AGG_PERIOD);
                }
            }
        }

        return resultMap;
    }

    /**
     * 初始化原始模型插入行结构
     */
    private RowMeta initInsertModelRowMeta() {

        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();

        return ModelUtil.getModelRowMeta(analysisModel);
    }

    /**
     * 初始化原始模型更新行结构
     */
    private RowMeta initUpdateModelRowMeta() {

        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        // The size is one larger than the measure list to leave room for the id column.
        List<String> fieldList = new ArrayList<>(this.calMeaNumberList.size() + 1);
        fieldList.addAll(this.calMeaNumberList);
        // id is appended after the measures, so measures [a, b] give the fields [a, b, id].
        fieldList.add("id");

        return ModelUtil.getModelRowMeta(analysisModel, fieldList);
    }

    // endregion 初始化业务属性

    // region 对外数据接口

    public DbOutput getUpdateModelDbOutput() {

        // The update runs on the main model table, while the insert row structure covers the full
        // model row.
        String modelUpdateSQL = SqlUtil.getUpdateSQL(this.updateModelRowMeta,
                this.modelConfigDTO.getModelTableNumber());

        return new DbOutput("fias", modelUpdateSQL, this.updateModelRowMeta);
    }

    // endregion 对外数据接口

    // region get/set

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public String getPeriodSourceNumber() {
        return periodSourceNumber;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public List<String> getCalMeaNumberList() {
        return calMeaNumberList;
    }

    public List<String> getCalMeaAttrNumberList() {
        return calMeaAttrNumberList;
    }

    public Map<String, String> getCalMeaMappingMap() {
        return calMeaMappingMap;
    }

    public Map<String, String> getCalAttrMappingMap() {
        return calAttrMappingMap;
    }

    public RowMeta getInsertModelRowMeta() {
        return insertModelRowMeta;
    }

    public RowMeta getUpdateModelRowMeta() {
        return updateModelRowMeta;
    }

    // endregion get/set

}
