/*
 * Prepares what a derivation run needs from a ConfigDTOManager: the model, log and derivation-rule
 * configs, the ordinary measure numbers, the detail row structure, and an extra row structure for
 * the mapping data. The extra structure depends on the rule's derivation mode. A mapping
 * relationship adds one source and one target column for each dimension in the relationship. A
 * mapping table adds one column for each source field and two for each target field.
 * getModelDetailDbOutput writes derived rows into the model's detail table using the detail row
 * structure.
 */
package kd.fi.pa.enginealgox.model.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DbOutput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enginealgox.utils.SqlUtil;
import kd.fi.pa.enums.MeasureTypeEnum;

public class DerivationBusinessDTO extends AbstractBusinessDTO {

    // region 业务属性

    private AnalysisModelConfigDTO modelConfigDTO = null;

    private LogConfigDTO logConfigDTO = null;

    private DerivationRuleConfigDTO derivationRuleConfigDTO = null;

    /**
     * Numbers of the measures whose type is ORDINARY, in measure entry order.
     */
    private List<String> ordinaryMeasureNumberList = null;

    private RowMeta modelDetailRowMeta = null;

    /**
     * Column structure for the mapping relationship or mapping table data, or null for any other
     * derivation mode.
     */
    private RowMeta otherRowMeta = null;

    // endregion

    public DerivationBusinessDTO(ConfigDTOManager configDTOManager) {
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
        this.derivationRuleConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.DERIVATION);
        this.ordinaryMeasureNumberList = initOrdinaryMeasureNumberList();
        this.modelDetailRowMeta = initModelDetailRowMeta();
        this.otherRowMeta = initOtherRowMeta();

    }

    // endregion 初始化配置DTO

    // region 初始化业务属性

    /**
     * 普通度量编号列表
     */
    private List<String> initOrdinaryMeasureNumberList() {

        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        // The capacity is an upper bound, because only ordinary measures are added.
        List<String> resultList = new ArrayList<>(measureEntry.size());
        for (DynamicObject entry : measureEntry) {
            DynamicObject measure = entry.getDynamicObject("measure");
            String measureType = measure.getString("measuretype");
            if(String.valueOf(MeasureTypeEnum.ORDINARY.getCode()).equals(measureType)) {
                resultList.add(measure.getString("number"));
            }
        }

        return resultList;
    }

    /**
     * 初始化衍生结果模型分录行结构
     */
    private RowMeta initModelDetailRowMeta() {

        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();

        return ModelUtil.getModelDetailRowMeta(analysisModel);
    }

    /**
     * 初始化衍生其他行结构
     */
    private RowMeta initOtherRowMeta() {

        String derivationMode = derivationRuleConfigDTO.getDerivationMode();
        DerivationRule derivationRule = this.derivationRuleConfigDTO.getDerivationRule();

        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationMode);
        switch (derivationTypeEnum) {
            case DERIVATION_MAPPING_RELATIONSHIP:

                // Only the id of the rule's relationship is used; the full record is then loaded
                // from cache with just its id, number and dimension lists.
                Long relationShipId = derivationRule.getMappingRelationShip().getLong("id");
                QFilter idFilter = new QFilter("id", "=", relationShipId);
                // 载入关系数据
                DynamicObject mappingRelationShip =  BusinessDataServiceHelper.loadSingleFromCache(
                        "pa_mappingrelationship", "id,number,sourcedim,targetdim",
                        new QFilter[] { idFilter });

                DynamicObjectCollection sourceCollection = mappingRelationShip.getDynamicObjectCollection("sourcedim");
                DynamicObjectCollection targetCollection = mappingRelationShip.getDynamicObjectCollection("targetdim");

                // A HashMap holds the columns, so the RowMeta column order follows hash order, not
                // entry order; code must find these columns by name, not position.
                Map<String, DataType> mappingShipFieldMap = new HashMap<>(sourceCollection.size() + targetCollection.size());

                // 加入源字段结构
                sourceCollection.forEach(dy -> {

                    DynamicObject sourceDy = dy.getDynamicObject("fbasedataid");
                    String number = sourceDy.getString("number");
                    String type = sourceDy.getString("dimensiontype");
                    String entityNumber = sourceDy.getString("dimensionsource_id");

                    // Source and target columns go through different formatters, so a dimension on
                    // both sides yields two separate columns. Two entries that format to the same
                    // name collapse into one column, and the later type wins.
                    String fieldName = FieldUtil.sourceFormat(number);
                    DataType fieldType = ModelUtil.getDimDataType(type, entityNumber);
                    mappingShipFieldMap.put(fieldName, fieldType);
                });

                // 加入目标字段结构
                targetCollection.forEach(dy -> {

                    DynamicObject targetDy = dy.getDynamicObject("fbasedataid");
                    String number = targetDy.getString("number");
                    String type = targetDy.getString("dimensiontype");
                    String entityNumber = targetDy.getString("dimensionsource_id");

                    String fieldName = FieldUtil.targetFormat(number);
                    DataType fieldType = ModelUtil.getDimDataType(type, entityNumber);
                    mappingShipFieldMap.put(fieldName, fieldType);
                });

                // One Field for each distinct column name, with the DataType taken from the
                // dimension's type and source entity.
                Field[] mappingShipFields = mappingShipFieldMap.entrySet().stream().map(v -> new Field(v.getKey(),
                        v.getValue())).toArray(Field[]::new);

                return new RowMeta(mappingShipFields);
            case DERIVATION_MAPPING_TABLE:

                // The mapping table's entity number is used to look up each field's data type.
                String mappingEntityNumber = derivationRule.getMappingMapType();
                DynamicObjectCollection mtSourceEntryEntity = derivationRule.getMtSourceEntryEntity();
                DynamicObjectCollection mtTargetEntryEntity = derivationRule.getMtTargetEntryEntity();
                Map<String, DataType> tableFieldMap = new HashMap<>(mtSourceEntryEntity.size() + mtTargetEntryEntity.size());

                // 加入源字段结构
                mtSourceEntryEntity.forEach(dy -> {

                    String number = dy.getString("mt_m_sourcefield_number");
                    String fieldName = FieldUtil.otherFormat(number);
                    // Source fields are typed from the mapping table's own field definition.
                    DataType dataType = ModelUtil.getDataType(mappingEntityNumber, number);
                    tableFieldMap.put(fieldName, dataType);
                });

                // 加入目标字段结构
                mtTargetEntryEntity.forEach(dy -> {

                    // 目标字段
                    String number = dy.getString("mt_m_targetfield_number");
                    // Each target entry adds two columns: the table field itself, typed from the
                    // mapping table, and a value column named by otherValueFormat, typed from the
                    // target dimension. For example, one source and two target entries give five
                    // columns.
                    String fieldName = FieldUtil.otherFormat(number);
                    DataType dataType = ModelUtil.getDataType(mappingEntityNumber, number);
                    tableFieldMap.put(fieldName, dataType);

                    // 目标维度
                    DynamicObject targetDy = dy.getDynamicObject("mt_target");
                    String type = targetDy.getString("dimensiontype");
                    String entityNumber = targetDy.getString("dimensionsource_id");
                    DataType valueDataType = ModelUtil.getDimDataType(type, entityNumber);

                    String fieldValueName = FieldUtil.otherValueFormat(number);
                    tableFieldMap.put(fieldValueName, valueDataType);
                });

                Field[] tableFields = tableFieldMap.entrySet().stream().map(v -> new Field(v.getKey(),
                        v.getValue())).toArray(Field[]::new);

                return new RowMeta(tableFields);
            // Modes other than the two mapping kinds build no structure and fall through to return
            // null.
            default:
                break;
        }

        return null;
    }

    // endregion 初始化业务属性

    // region 对外数据接口

    public DbOutput getModelDetailDbOutput() {

        // Uses the same cached detail RowMeta for both the SQL and the output rows, so their
        // column order matches.
        String insertDerivationModelSQL = SqlUtil.getInsertSQL(this.modelDetailRowMeta,
                this.modelConfigDTO.getModelDetailTableNumber());

        return new DbOutput("fias", insertDerivationModelSQL,this.modelDetailRowMeta);
    }

    // endregion 对外数据接口

    // region get/set

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public DerivationRuleConfigDTO getDerivationRuleConfigDTO() {
        return derivationRuleConfigDTO;
    }

    public List<String> getOrdinaryMeasureNumberList() {
        return ordinaryMeasureNumberList;
    }

    public RowMeta getModelDetailRowMeta() {
        return modelDetailRowMeta;
    }

    public RowMeta getOtherRowMeta() {
        return otherRowMeta;
    }

    // endregion get/set
}
