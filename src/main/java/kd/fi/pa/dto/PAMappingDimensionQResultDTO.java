/*
 * Result of looking up one model row's mapped dimensions: the row id, a success flag and a message
 * are fixed at construction, and the map of target values is attached later through its setter.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * 映射关系查询结果：one model row's target dimension values, or why there are none
 */
public class PAMappingDimensionQResultDTO implements Serializable {

    private static final long serialVersionUID = -3392610257418150733L;

    private final Long modelId;//模型数据行id

    private final boolean succeed;

    private final String message;

    /**
     * The constructor leaves this null until setTargetDimensionDataMap is called, so readers must
     * handle null even when succeed is true; the map is stored by reference.
     */
    private Map<String, Object> targetDimensionDataMap;//目标维度编码 -> 维度值

    public PAMappingDimensionQResultDTO(Long modelId, boolean succeed, String message) {
        this.modelId = modelId;
        this.succeed = succeed;
        this.message = message;
    }

    public Long getModelId() {
        return modelId;
    }

    public boolean isSucceed() {
        return succeed;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getTargetDimensionDataMap() {
        return targetDimensionDataMap;
    }

    public void setTargetDimensionDataMap(Map<String, Object> targetDimensionDataMap) {
        this.targetDimensionDataMap = targetDimensionDataMap;
    }
}
