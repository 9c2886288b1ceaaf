/*
 * Immutable pairing of a dimension's type with the number of its source entity, when it has one,
 * built from a dimension record. A static check tells whether an entity's primary key is a string.
 */
package kd.fi.pa.model.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 维度模型：维度类型与维度来源实体。
 */
public class PADimensionModel {

    private final DimensionTypeEnum dataType;

    private final Source source;

    public PADimensionModel(DimensionTypeEnum dataType, Source source) {
        this.dataType = dataType;
        this.source = source;
    }

    /**
     * The source is read from dimensionsource_id, the pk of bos_entityobject being the entity
     * number; no source gives null.
     */
    public static PADimensionModel loadFromDynamicObject(DynamicObject dimension) {
        // A blank dimensionsource_id gives a null Source, so callers of getSource must allow for
        // null.
        String sourceNumber = dimension.getString("dimensionsource_id");
        return new PADimensionModel(DimensionTypeEnum.getEnum(dimension.getString("dimensiontype")),
                StringUtils.isBlank(sourceNumber) ? null : new Source(sourceNumber));
    }

    /**
     * 实体主键是否为字符串类型；空实体编号为 false
     */
    public static boolean isStringPrimaryKeyType(String entityNumber) {
        // The blank check runs first, so EntityMetadataCache is never asked about an empty number.
        return StringUtils.isNotBlank(entityNumber) && EntityMetadataCache.getDataEntityType(entityNumber).isStringPk();
    }

    public DimensionTypeEnum getDataType() {
        return dataType;
    }

    public Source getSource() {
        return source;
    }

    /**
     * 维度来源实体
     */
    public static class Source {

        private final String number;

        public Source(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
