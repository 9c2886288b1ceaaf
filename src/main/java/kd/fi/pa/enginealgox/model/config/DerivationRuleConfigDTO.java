/*
 * Turns a DerivationRule into the lookup maps a derivation step needs, with the content chosen by
 * the rule's mode. In mapping-relationship mode, source and target field numbers map to FieldUtil
 * source and target formats. In mapping-table mode they map to formatted main-table field names,
 * and the mapping-table and main-table target fields are recorded. Both modes also collect typed
 * default values for targets. Results are built in locals and assigned together at the end, so any
 * other mode leaves empty maps and null target fields.
 */
package kd.fi.pa.enginealgox.model.config;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 配置DTO - 派生规则 配置信息
 */
public class DerivationRuleConfigDTO extends AbstractConfigDTO{

    private static final long serialVersionUID = 7476251981370749246L;
    /**
     * 派生规则对象
     */
    private final DerivationRule derivationRule;

    // # 派生规则 外加 配置信息

    /**
     * 派生模式 - number
     * @see DerivationTypeEnum
     */
    private String derivationMode = null;

    /**
     * 派生规则 映射表模式 目标字段 - number
     */
    private String targetField = null;

    /**
     * 派生规则 映射表模式 主表目标字段 - number
     */
    private String mTargetField = null;

    /**
     * 派生规则 源字段(维度/其他) 展现
     * (key: 源字段, value: 展现)
     * @see kd.fi.pa.enginealgox.utils.FieldUtil
     */
    private Map<String,String> sourceFieldMap = null;

    /**
     * 派生规则 目标字段(维度/其他) 展现
     * (key: number, value: 展现)
     * @see kd.fi.pa.enginealgox.utils.FieldUtil
     */
    private Map<String,String> targetFieldMap = null;

    /**
     * 派生规则 目标字段(维度/其他) (默认)值
     * (key: 展现, value: 值)
     * @see kd.fi.pa.enginealgox.utils.FieldUtil
     */
    private Map<String,Object> targetFieldDVMap = null;

    /**
     * A null rule skips initConfig, so every map and string field stays null rather than empty.
     */
    public DerivationRuleConfigDTO(DerivationRule derivationRule){
        this.derivationRule = derivationRule;
        if(derivationRule!=null){
            this.initConfig();
        }
    }

    @Override
    public final void initConfig(){
        this.initRuleBasic();
    }

    /**
     * 初始化 派生规则基础信息
     */
    private void initRuleBasic(){

        // The locals start empty or null and are copied to the fields only after the switch. A
        // mode without a case therefore still ends with three empty maps and null targetField and
        // mTargetField.
        String newTargetField = null;
        String newMTargetField = null;
        Map<String,String> newSourceFieldMap = new HashMap<>(8);
        Map<String,String> newTargetFieldMap = new HashMap<>(8);
        Map<String,Object> newTargetFieldDVMap = new HashMap<>(8);

        this.derivationMode = this.derivationRule.getDerivationMode();

        // The mode string is turned into DerivationTypeEnum; only the two mapping modes below fill
        // anything.
        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(this.derivationMode);

        // 分情况初始化
        switch (derivationTypeEnum){
            case DERIVATION_MAPPING_RELATIONSHIP:
                DynamicObjectCollection sourceEntryEntity = this.derivationRule.getSourceEntryEntity();
                DynamicObjectCollection targetEntryEntity = this.derivationRule.getTargetEntryEntity();
                DynamicObject sourceDy;
                DynamicObject targetDy;

                String sourceNumber;
                String sourceNumberFormat;
                // Each source row keys the map by the source field number and stores
                // FieldUtil.sourceFormat of it. A field listed twice keeps a single entry, because
                // the key repeats.
                for(DynamicObject dy : sourceEntryEntity){
                    sourceDy = dy.getDynamicObject("sourcefield");
                    sourceNumber = sourceDy.getString("number");

                    sourceNumberFormat = FieldUtil.sourceFormat(sourceNumber);
                    newSourceFieldMap.put(sourceNumber,sourceNumberFormat);
                }

                String targetNumber;
                String targetNumberFormat;
                String dimensionType;
                String entityNumber;

                String defaultText;
                String defaultTextId;
                // Each target row adds its formatted name to the target map. It may also add a
                // default, taken from the id column default_text or the text column default_text_e
                // depending on the dimension type.
                for(DynamicObject dy : targetEntryEntity){
                    targetDy = dy.getDynamicObject("targetfield");

                    defaultText = dy.getString("default_text_e");
                    defaultTextId = dy.getString("default_text");
                    targetNumber = targetDy.getString("number");
                    dimensionType = targetDy.getString("dimensiontype");
                    // 维度来源实体编号
                    entityNumber = targetDy.getString("dimensionsource_id");

                    targetNumberFormat = FieldUtil.targetFormat(targetNumber);
                    newTargetFieldMap.put(targetNumber,targetNumberFormat);

                    DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
                    // 初始化默认值
                    // (其他字段和枚举字段的默认值按文本默认值处理)
                    if(DimensionTypeEnum.OTHER!=dimensionTypeEnum && DimensionTypeEnum.DENUMS!=dimensionTypeEnum){
                        if(StringUtils.isNotEmpty(defaultTextId)){
                            DataType dimDataType = ModelUtil.getDimDataType(dimensionType, entityNumber);
                            if(dimDataType == DataType.LongType){
                                newTargetFieldDVMap.put(targetNumberFormat,Long.valueOf(defaultTextId));
                            }else{
                                newTargetFieldDVMap.put(targetNumberFormat,defaultTextId);
                            }
                        }
                    }else{
                        // OTHER and DENUMS targets take the display text unchanged, and an empty
                        // text adds no default.
                        if(StringUtils.isNotEmpty(defaultText)){
                            newTargetFieldDVMap.put(targetNumberFormat,defaultText);
                        }
                    }

                }
                break;
            case DERIVATION_MAPPING_TABLE:
                // Table mode reads the mapping-table source and target entries. Each row pairs a
                // mapping-table field number (mt_ columns) with a main-table field number (mt_m_
                // columns).
                DynamicObjectCollection mtSourceEntryEntity = this.derivationRule.getMtSourceEntryEntity();
                DynamicObjectCollection mtTargetEntryEntity = this.derivationRule.getMtTargetEntryEntity();

                String mtSourceFieldNumber;
                String mtSourceFieldNumberFormat;
                String mtMSourceFieldNumber;
                String mtMSourceFieldNumberFormat;

                DimensionTypeEnum dimensionTypeEnum;
                for(DynamicObject dy : mtSourceEntryEntity){
                    sourceDy = dy.getDynamicObject("mt_source");
                    mtSourceFieldNumber = dy.getString("mt_sourcefield_number");
                    mtMSourceFieldNumber = dy.getString("mt_m_sourcefield_number");

                    // The mapping-table field goes through FieldUtil.modelFormat, and the
                    // main-table field through FieldUtil.otherFormat.
                    mtSourceFieldNumberFormat = FieldUtil.modelFormat(mtSourceFieldNumber);
                    sourceNumber = sourceDy.getString("number");
                    dimensionType = sourceDy.getString("dimensiontype");
                    mtMSourceFieldNumberFormat = FieldUtil.otherFormat(mtMSourceFieldNumber);

                    dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
                    // 非其他
                    if(DimensionTypeEnum.OTHER!=dimensionTypeEnum){
                        String sourceField = sourceNumber + "_" + mtSourceFieldNumberFormat;
                        newSourceFieldMap.put(sourceField,mtMSourceFieldNumberFormat);
                    }else{
                        newSourceFieldMap.put(sourceNumber,mtMSourceFieldNumberFormat);
                    }
                }

                String mtTargetFieldNumber;
                String mtMTargetFieldNumber;
                String mtMTargetFieldNumberFormat;

                String mtMDefaultText;
                String mtMDefaultTextId;
                for(DynamicObject dy : mtTargetEntryEntity){
                    targetDy = dy.getDynamicObject("mt_target");
                    mtTargetFieldNumber = dy.getString("mt_targetfield_number");
                    mtMTargetFieldNumber = dy.getString("mt_m_targetfield_number");

                    mtMDefaultText = dy.getString("mt_m_default_text_e");
                    mtMDefaultTextId  = dy.getString("mt_m_default_text");
                    targetNumber = targetDy.getString("number");
                    dimensionType = targetDy.getString("dimensiontype");
                    entityNumber = targetDy.getString("dimensionsource_id");
                    mtMTargetFieldNumberFormat = FieldUtil.otherFormat(mtMTargetFieldNumber);

                    // These are overwritten on every target row, so after the loop they hold the
                    // last row's fields. They stay null when there are no target rows.
                    newTargetField = mtTargetFieldNumber;
                    newMTargetField = mtMTargetFieldNumber;

                    // Target numbers map to the formatted main-table field, not to a
                    // FieldUtil.targetFormat name as in the relationship mode.
                    newTargetFieldMap.put(targetNumber,mtMTargetFieldNumberFormat);

                    dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
                    // (其他字段和枚举字段的默认值按文本默认值处理)
                    if(DimensionTypeEnum.OTHER!=dimensionTypeEnum && DimensionTypeEnum.DENUMS!=dimensionTypeEnum){
                        if(StringUtils.isNotEmpty(mtMDefaultTextId)){
                            DataType dimDataType = ModelUtil.getDimDataType(dimensionType, entityNumber);
                            if(dimDataType == DataType.LongType){
                                newTargetFieldDVMap.put(mtMTargetFieldNumberFormat,Long.valueOf(mtMDefaultTextId));
                            }else{
                                newTargetFieldDVMap.put(mtMTargetFieldNumberFormat,mtMDefaultTextId);
                            }
                        }
                    }else{
                        if(StringUtils.isNotEmpty(mtMDefaultText)){
                            newTargetFieldDVMap.put(mtMTargetFieldNumberFormat,mtMDefaultText);
                        }
                    }
                }

                break;
            default: break;
        }

        this.targetField = newTargetField;
        this.mTargetField = newMTargetField;
        this.sourceFieldMap = newSourceFieldMap;
        this.targetFieldMap = newTargetFieldMap;
        this.targetFieldDVMap = newTargetFieldDVMap;
    }

    // # getter

    public DerivationRule getDerivationRule() {
        return derivationRule;
    }

    public String getDerivationMode() {
        return derivationMode;
    }

    public String getTargetField() {
        return targetField;
    }

    public String getmTargetField() {
        return mTargetField;
    }

    /**
     * The map getters return the maps built at construction, so callers share them with this DTO.
     */
    public Map<String, String> getSourceFieldMap() {
        return sourceFieldMap;
    }

    public Map<String, String> getTargetFieldMap() {
        return targetFieldMap;
    }

    public Map<String, Object> getTargetFieldDVMap() {
        return targetFieldDVMap;
    }

    @Override
    public String toString() {
        return "DerivationRuleConfigDTO{" +
                "derivationRule=" + derivationRule +
                ", derivationMode='" + derivationMode + '\'' +
                ", targetField='" + targetField + '\'' +
                ", mTargetField='" + mTargetField + '\'' +
                ", sourceFieldMap=" + sourceFieldMap +
                ", targetFieldMap=" + targetFieldMap +
                ", targetFieldDVMap=" + targetFieldDVMap +
                '}';
    }
}
