/*
 * Mutable holder filled through setters for one share step: its share type, the measure or share
 * factor it uses, a per-row ratio list, and send and receive dimension conditions as tuples. Share
 * type, ratio list and receive infos can be read back; the rest have setters only.
 */
package kd.fi.pa.review.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.common.enums.ShareTypeEnum;

/**
 * 分摊规则信息：由规则执行日志解析出的一个分摊步骤
 */
public class PAShareRuleInfoDTO {

    private Long businessRuleId;

    private String businessRuleName;

    private ShareTypeEnum shareTypeEnum;

    private DynamicObject measure;//按科目金额比例

    private DynamicObject shareFactor;//按分摊因子

    // 固定比率/分摊因子：每行 subvalue_tag，键为 "<维度编码>_<序号>" 与 "sharerate_<序号>"
    private List<Map<String, Object>> receiveDimensionRatioMap;

    /**
     * Send and receive infos start as empty lists, while receiveDimensionRatioMap starts null, so
     * its getter can return null until it is set.
     */
    private List<ThreeTuple<DynamicObject, String, String>> sendDimensionInfos = new ArrayList<>();//维度、条件、维度值

    private List<ThreeTuple<DynamicObject, String, String>> receiveDimensionInfos = new ArrayList<>();//维度、条件、维度值

    public void setBusinessRuleId(Long businessRuleId) {
        this.businessRuleId = businessRuleId;
    }

    public void setBusinessRuleName(String businessRuleName) {
        this.businessRuleName = businessRuleName;
    }

    public ShareTypeEnum getShareTypeEnum() {
        return shareTypeEnum;
    }

    public void setShareTypeEnum(ShareTypeEnum shareTypeEnum) {
        this.shareTypeEnum = shareTypeEnum;
    }

    public void setMeasure(DynamicObject measure) {
        this.measure = measure;
    }

    public void setShareFactor(DynamicObject shareFactor) {
        this.shareFactor = shareFactor;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Map<String, Object>> getReceiveDimensionRatioMap() {
        return receiveDimensionRatioMap;
    }

    public void setReceiveDimensionRatioMap(List<Map<String, Object>> receiveDimensionRatioMap) {
        this.receiveDimensionRatioMap = receiveDimensionRatioMap;
    }

    public void setSendDimensionInfos(List<ThreeTuple<DynamicObject, String, String>> sendDimensionInfos) {
        this.sendDimensionInfos = sendDimensionInfos;
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter this DTO.
     */
    public List<ThreeTuple<DynamicObject, String, String>> getReceiveDimensionInfos() {
        return receiveDimensionInfos;
    }

    public void setReceiveDimensionInfos(List<ThreeTuple<DynamicObject, String, String>> receiveDimensionInfos) {
        this.receiveDimensionInfos = receiveDimensionInfos;
    }
}
