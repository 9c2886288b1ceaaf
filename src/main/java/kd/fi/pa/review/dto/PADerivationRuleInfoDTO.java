/*
 * Mutable holder filled through setters for one derivation step. Only the derivation type and the
 * source and target dimension lists can be read back; the rule id, name, source base data and
 * mapping relationship have setters only.
 */
package kd.fi.pa.review.dto;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.common.enums.DerivationTypeEnum;

/**
 * 推导规则信息：由规则执行日志解析出的一个推导步骤
 */
public class PADerivationRuleInfoDTO {

    private Long businessRuleId;

    private String businessRuleName;

    private DerivationTypeEnum derivationModeEnum;

    private DynamicObject sourceBaseData;//映射表的实体对象(bos_entityobject)

    private DynamicObject mappingRelationship;

    /**
     * Starts as an empty list, so the getter returns null only after a null is set. The setter
     * stores the given list itself, so later changes to that list show here.
     */
    private List<DynamicObject> sourceDimensionList = new ArrayList<>();

    /**
     * Same empty default and shared-list behaviour as sourceDimensionList.
     */
    private List<DynamicObject> targetDimensionList = new ArrayList<>();

    public void setBusinessRuleId(Long businessRuleId) {
        this.businessRuleId = businessRuleId;
    }

    public void setBusinessRuleName(String businessRuleName) {
        this.businessRuleName = businessRuleName;
    }

    public DerivationTypeEnum getDerivationModeEnum() {
        return derivationModeEnum;
    }

    public void setDerivationModeEnum(DerivationTypeEnum derivationModeEnum) {
        this.derivationModeEnum = derivationModeEnum;
    }

    public void setSourceBaseData(DynamicObject sourceBaseData) {
        this.sourceBaseData = sourceBaseData;
    }

    public void setMappingRelationship(DynamicObject mappingRelationship) {
        this.mappingRelationship = mappingRelationship;
    }

    public List<DynamicObject> getSourceDimensionList() {
        return sourceDimensionList;
    }

    public void setSourceDimensionList(List<DynamicObject> sourceDimensionList) {
        this.sourceDimensionList = sourceDimensionList;
    }

    public List<DynamicObject> getTargetDimensionList() {
        return targetDimensionList;
    }

    public void setTargetDimensionList(List<DynamicObject> targetDimensionList) {
        this.targetDimensionList = targetDimensionList;
    }
}
