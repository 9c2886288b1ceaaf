/*
 * Holds an analysis model's dimensions keyed by dimension pk; loadFromDynamicObject fills the map
 * and getDim reads it.
 */
package kd.fi.pa.model.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分析模型：模型中的维度，按维度主键查找。
 */
public class PAAnalysisModelModel {

    /**
     * Keys are the raw pk objects, so a lookup needs a pk of the same type and value.
     */
    private final Map<Object, PADimensionModel> dimensions = new HashMap<>();

    /**
     * Adds to the existing map and returns this for chaining. Rows without a dimension are
     * skipped, and a repeated pk keeps the later row.
     */
    public PAAnalysisModelModel loadFromDynamicObject(DynamicObject analysisModel) {
        for (DynamicObject row : analysisModel.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            if (dimension != null) {
                dimensions.put(dimension.getPkValue(), PADimensionModel.loadFromDynamicObject(dimension));
            }
        }
        return this;
    }

    /**
     * null when the dimension is not in the model
     */
    public PADimensionModel getDim(Object dimensionPk) {
        return dimensions.get(dimensionPk);
    }
}
