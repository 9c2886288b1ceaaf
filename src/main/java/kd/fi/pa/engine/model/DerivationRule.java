/*
 * Carries the data of one derivation rule for the engine. createModel loads the rule record from
 * the cache by id, then loads its analysis model via the model id on that record. It sets the
 * mode, the mapping settings and the source, target and send entry collections on a new
 * DerivationRule. Two pairs of source and target collections are kept side by side: one pair from
 * the plain entries and one from the mt_ prefixed entries. Nothing here decides which pair
 * applies, and the remaining members are plain accessors.
 */
package kd.fi.pa.engine.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 派生规则model
 */
public class DerivationRule extends AbstractRule {
    /**
     * 序列化id
     */
    private static final long serialVersionUID = -7234412850024294462L;
    /**
     * 派生规则id
     */
    private Long id;
    /**
     * 编码
     */
    private String number;
    /**
     * 名称
     */
    private String name;

    /**
     * 分析模型
     */
    private DynamicObject analysisModel;

    /**
     * 派生方式
     */
    private String derivationMode;

    /**
     * 映射表
     */
    private String mappingMap;

    /**
     * 映射表类型
     */
    private String mappingMapType;
    /**
     * 多到型源
     */
    private DynamicObjectCollection mtSourceEntryEntity;
    /**
     * 多到型目标
     */
    private DynamicObjectCollection mtTargetEntryEntity;

    /**
     * 映射表关系类型
     */
    private DynamicObject mappingRelationShip;
    /**
     * 一到型 源
     */
    private DynamicObjectCollection sourceEntryEntity;

    /**
     * 一达型 目标
     */
    private DynamicObjectCollection targetEntryEntity;

    /**
     * 写出实体条目
     */
    private DynamicObjectCollection sendEntryEntity;

    /**
     * 创建实体
     *
     * @return
     */
    @Override
    public DerivationRule createModel(Long id) {
        // A fresh instance is filled and returned, so the object createModel is called on is left
        // unchanged.
        DerivationRule rule = new DerivationRule();
        // 加载基础数据
        DynamicObject derivationRuleDy = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_derivationrule");
        // Read as a primitive long and used as the key of the second cached load, which fetches
        // the analysis model.
        long analysisModelId = derivationRuleDy.getLong("analysismodel_id");
        DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        // 设置基础数据
        rule.setId(id);
        rule.setNumber(derivationRuleDy.getString("number"));
        rule.setName(derivationRuleDy.getString("name"));
        rule.setAnalysisModel(analysisModelDy);
        // derivationMode and mappingMapType are kept as raw strings. No value is checked here.
        rule.setDerivationMode(derivationRuleDy.getString("derivationmode"));
        rule.setSendEntryEntity(derivationRuleDy.getDynamicObjectCollection("sendentryentity"));
        // mappingMap is stored as a string, while mappingRelationShip below is a referenced
        // object.
        rule.setMappingMap(derivationRuleDy.getString("mappingmap"));
        rule.setMappingMapType(derivationRuleDy.getString("mappingmaptype"));
        rule.setMappingRelationShip(derivationRuleDy.getDynamicObject("mappingrelationship"));
        rule.setSourceEntryEntity(derivationRuleDy.getDynamicObjectCollection("source_entryentity"));
        rule.setTargetEntryEntity(derivationRuleDy.getDynamicObjectCollection("target_entryentity"));
        // The mt_ entries fill a separate pair. Both pairs are set every time, whatever the
        // derivation mode is.
        rule.setMtSourceEntryEntity(derivationRuleDy.getDynamicObjectCollection("mt_source_entryentity"));
        rule.setMtTargetEntryEntity(derivationRuleDy.getDynamicObjectCollection("mt_target_entryentity"));
        return rule;
    }

    /**
     * 获取 写出实体条目
     *
     * @return
     */
    public DynamicObjectCollection getSendEntryEntity() {
        // Returns the stored collection itself, so changes made through it reach this rule.
        return sendEntryEntity;
    }

    /**
     * 设置 写出实体条目
     *
     * @param sendEntryEntity
     */
    public void setSendEntryEntity(DynamicObjectCollection sendEntryEntity) {
        this.sendEntryEntity = sendEntryEntity;
    }

    /**
     * 获取名称
     *
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * 设置名称
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取 派生规则id
     *
     * @return
     */
    public Long getId() {
        return id;
    }

    /**
     * 设置 派生规则id
     *
     * @param id
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * 获取 分析模型
     *
     * @return
     */
    public DynamicObject getAnalysisModel() {
        // The loaded analysis model object, not its id.
        return analysisModel;
    }

    /**
     * 设置 分析模型
     *
     * @param analysisModel
     */
    public void setAnalysisModel(DynamicObject analysisModel) {
        this.analysisModel = analysisModel;
    }

    /**
     * 获取 派生方式
     *
     * @return
     */
    public String getDerivationMode() {
        // Raw derivationmode value. Null until createModel or the setter runs.
        return derivationMode;
    }

    /**
     * 设置 派生方式
     *
     * @param derivationMode
     */
    public void setDerivationMode(String derivationMode) {
        this.derivationMode = derivationMode;
    }

    /**
     * 获取 映射表
     *
     * @return
     */
    public String getMappingMap() {
        // Raw mappingmap value as loaded.
        return mappingMap;
    }

    /**
     * 设置 映射表
     *
     * @param mappingMap
     */
    public void setMappingMap(String mappingMap) {
        this.mappingMap = mappingMap;
    }

    /**
     * 获取 映射表类型
     *
     * @return
     */
    public String getMappingMapType() {
        return mappingMapType;
    }

    /**
     * 设置 映射表类型
     *
     * @param mappingMapType
     */
    public void setMappingMapType(String mappingMapType) {
        this.mappingMapType = mappingMapType;
    }

    /**
     * 获取 映射表关联实体
     *
     * @return
     */
    public DynamicObject getMappingRelationShip() {
        // A referenced object read from mappingrelationship, not a string key like mappingMap.
        return mappingRelationShip;
    }

    /**
     * 设置 映射表关联实体
     *
     * @param mappingRelationShip
     */
    public void setMappingRelationShip(DynamicObject mappingRelationShip) {
        this.mappingRelationShip = mappingRelationShip;
    }

    /**
     * 获取 多到型源
     *
     * @return
     */
    public DynamicObjectCollection getMtSourceEntryEntity() {
        // Shared reference. No copy is taken.
        return mtSourceEntryEntity;
    }

    /**
     * 设置 多到型源
     *
     * @param mtSourceEntryEntity
     */
    public void setMtSourceEntryEntity(DynamicObjectCollection mtSourceEntryEntity) {
        this.mtSourceEntryEntity = mtSourceEntryEntity;
    }

    /**
     * 获取 多到型目标
     *
     * @return
     */
    public DynamicObjectCollection getMtTargetEntryEntity() {
        return mtTargetEntryEntity;
    }

    /**
     * 设置 多到型目标
     *
     * @param mtTargetEntryEntity
     */
    public void setMtTargetEntryEntity(DynamicObjectCollection mtTargetEntryEntity) {
        this.mtTargetEntryEntity = mtTargetEntryEntity;
    }

    /**
     * 获取 一达型源
     *
     * @return
     */
    public DynamicObjectCollection getSourceEntryEntity() {
        // Returned as stored, so callers share the collection with this rule.
        return sourceEntryEntity;
    }

    /**
     * 设置 一达型源
     *
     * @param sourceEntryEntity
     */
    public void setSourceEntryEntity(DynamicObjectCollection sourceEntryEntity) {
        this.sourceEntryEntity = sourceEntryEntity;
    }

    /**
     * 获取 一达型目标
     *
     * @return
     */
    public DynamicObjectCollection getTargetEntryEntity() {
        return targetEntryEntity;
    }

    /**
     * 设置 一达型目标
     *
     * @param targetEntryEntity
     */
    public void setTargetEntryEntity(DynamicObjectCollection targetEntryEntity) {
        this.targetEntryEntity = targetEntryEntity;
    }

    /**
     * 获取 编码
     *
     * @return
     */
    public String getNumber() {
        return number;
    }

    /**
     * 设置 编码
     *
     * @param number
     */
    public void setNumber(String number) {
        this.number = number;
    }
}
