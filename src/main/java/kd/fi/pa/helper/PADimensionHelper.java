/*
 * Loads pa_dimension records by id, singly or from cache, and gives the extra condition a
 * dimension places on its source entity; only assistant-data dimensions add one.
 */
package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 维度 (pa_dimension) 的加载与取值范围。
 */
public class PADimensionHelper {

    private static final String DIMENSION = "pa_dimension";

    private PADimensionHelper() {
    }

    /**
     * null when no dimension has that id (0 included)
     */
    public static DynamicObject loadDimension(long dimensionId) {
        return BusinessDataServiceHelper.loadSingle(dimensionId, DIMENSION);
    }

    /**
     * Dimensions found for the ids; missing ids are left out.
     */
    public static List<DynamicObject> loadDimensionFromCache(Object[] ids) {
        // The map's values are copied into a new list that callers may change.
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(ids, DIMENSION).values());
    }

    /**
     * 维度来源实体上该维度的取值范围：辅助资料按辅助资料分组；其他类型不限 (null)。
     */
    public static QFilter getDimensionTypeQFilter(DynamicObject dimension) {
        if (DimensionTypeEnum.getEnum(dimension.getString("dimensiontype")) == DimensionTypeEnum.ASSISTANTDATA) {
            // Restricts assistant data to the group named by the dimension's assistantsource_id.
            return new QFilter("group", "=", dimension.getLong("assistantsource_id"));
        }
        return null;
    }
}
