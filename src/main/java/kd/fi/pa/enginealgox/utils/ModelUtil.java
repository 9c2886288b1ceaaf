/*
 * Builds column lists and AlgoX row structures for a model's summary and detail tables, and turns
 * configured dimension values into query filters. Field lists come from the model's dimension and
 * measure entries plus fixed system fields. The row-structure methods reuse those lists so column
 * order matches, and they read each column type from entity metadata. The dimension helpers map a
 * dimension-type code to a value type, then use it to parse comma-separated values.
 */
package kd.fi.pa.enginealgox.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.model.impl.PADimensionModel;

/**
 * 分析模型 (汇总表 M / 明细表 D) 的字段、行结构与维度取值工具
 */
public final class ModelUtil {

    /**
     * 模型表系统字段 (维度、度量之后)
     */
    private static final List<String> MODEL_SYSTEM_FIELDS = Arrays.asList("collectstatus", "datastatus",
            "operationstatus", "situationtype", "del", "createtime");

    /**
     * 明细表在模型表字段之外的系统字段
     */
    private static final List<String> DETAIL_SYSTEM_FIELDS = Arrays.asList("summaryid", "sourceformid",
            "sourcebillid", "execlogid", "subexeclogid", "execparentbillid", "createstamp");

    private ModelUtil() {
    }

    /**
     * 模型表字段：id、维度、度量 (分录顺序)、系统字段；返回新的可变列表
     */
    public static List<String> getModelFieldList(DynamicObject analysisModel) {
        // Example: dimensions org and period with measure amount give [id, org, period, amount,
        // collectstatus, datastatus, operationstatus, situationtype, del, createtime].
        List<String> fieldList = new ArrayList<>();
        fieldList.add("id");
        for (DynamicObject entry : analysisModel.getDynamicObjectCollection("dimension_entry")) {
            fieldList.add(entry.getDynamicObject("dimension").getString("number"));
        }
        for (DynamicObject entry : analysisModel.getDynamicObjectCollection("measure_entry")) {
            fieldList.add(entry.getDynamicObject("measure").getString("number"));
        }
        fieldList.addAll(MODEL_SYSTEM_FIELDS);
        return fieldList;
    }

    /**
     * 明细表字段：模型表字段 + 明细系统字段
     */
    public static List<String> getModelDetailFieldList(DynamicObject analysisModel) {
        // The detail list starts with exactly the model list, so shared columns keep the same
        // positions in both tables.
        List<String> fieldList = getModelFieldList(analysisModel);
        fieldList.addAll(DETAIL_SYSTEM_FIELDS);
        return fieldList;
    }

    /**
     * 模型表插入行结构 (getModelFieldList 顺序)
     */
    public static RowMeta getModelRowMeta(DynamicObject analysisModel) {
        return getModelRowMeta(analysisModel, getModelFieldList(analysisModel));
    }

    /**
     * 模型表中给定字段的行结构，按列表顺序
     */
    public static RowMeta getModelRowMeta(DynamicObject analysisModel, List<String> fieldList) {
        // Summary and detail row structures differ only in the entity name built from the model's
        // tablenumber.
        return getRowMeta(PACommonConstans.buildEntityName(analysisModel.getString("tablenumber")), fieldList);
    }

    /**
     * 明细表插入行结构 (getModelDetailFieldList 顺序)
     */
    public static RowMeta getModelDetailRowMeta(DynamicObject analysisModel) {
        return getModelDetailRowMeta(analysisModel, getModelDetailFieldList(analysisModel));
    }

    /**
     * 明细表中给定字段的行结构，按列表顺序
     */
    public static RowMeta getModelDetailRowMeta(DynamicObject analysisModel, List<String> fieldList) {
        return getRowMeta(PACommonConstans.buildDetailEntityName(analysisModel.getString("tablenumber")), fieldList);
    }

    private static RowMeta getRowMeta(String entityNumber, List<String> fieldList) {
        // Each listed field is expected to be a property of the entity, since its value type is
        // read from that entity's metadata.
        return new RowMeta(fieldList.stream()
                .map(field -> new Field(field, getDataType(entityNumber, field)))
                .toArray(Field[]::new));
    }

    /**
     * 维度值类型：基础资料 (数值主键) 与辅助资料为 Long，日期为 Date，其余 (其他、枚举、文本主键资料) 为 String
     */
    public static DataType getDimDataType(String dimensionType, String entityNumber) {
        DimensionTypeEnum typeEnum = DimensionTypeEnum.getEnum(dimensionType);
        // && binds tighter than ||, so ASSISTANTDATA is always Long, and DATABASE is Long only
        // when its entity key is not text. An unknown code gives a null enum and falls through to
        // String.
        if (typeEnum == DimensionTypeEnum.ASSISTANTDATA
                || typeEnum == DimensionTypeEnum.DATABASE && !PADimensionModel.isStringPrimaryKeyType(entityNumber)) {
            return DataType.LongType;
        }
        return typeEnum == DimensionTypeEnum.DATE ? DataType.DateType : DataType.StringType;
    }

    /**
     * 实体属性的 AlgoX 类型
     */
    public static DataType getDataType(String entityNumber, String fieldNumber) {
        return DataType.forValueType(EntityMetadataCache.getDataEntityType(entityNumber).getProperty(fieldNumber).getValueType());
    }

    public static boolean isExistField(String entityNumber, String fieldName) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperty(fieldName) != null;
    }

    /**
     * 维度取值 (逗号分隔)：text 为配置的取值文本
     */
    public static String getDimValue(String type, String text) {
        // The type is not used; a null text becomes "".
        return text == null ? "" : text;
    }

    /**
     * 维度取值 (逗号分隔)：基础资料/辅助资料取 idStr，其余取 text；为空时取另一项 (text / valueStr)
     */
    public static String getDimValue(String type, String text, String idStr, String valueStr) {
        DimensionTypeEnum typeEnum = DimensionTypeEnum.getEnum(type);
        boolean idType = typeEnum == DimensionTypeEnum.DATABASE || typeEnum == DimensionTypeEnum.ASSISTANTDATA;
        String value = idType ? idStr : text;
        // Example: for a base-data type with idStr "" and text "A,B", the result is "A,B". For an
        // OTHER type with null text and valueStr "x", the result is "x". When both choices are
        // empty, the result is "".
        return StringUtils.isNotEmpty(value) ? value : getDimValue(type, idType ? text : valueStr);
    }

    /**
     * 维度取值过滤：IN / NOT_IN 按逗号分隔的 value (数值主键维度转 Long)；其余条件不限制取值；不返回 null
     */
    public static QFilter getDimQFilter(String type, String dimNumber, String baseEntityNumber, String condition,
                                        String value) {
        FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(condition);
        if (conditionEnum == null) {
            // An unknown condition code gives an id != null filter, which places no limit on the
            // dimension's values.
            return new QFilter("id", "!=", null);
        }
        boolean longType = getDimDataType(type, baseEntityNumber) == DataType.LongType;
        List<Object> values = new ArrayList<>();
        // For IN and NOT_IN the value must be non-null. Blank items are skipped, so "1, 2,,3"
        // gives 1, 2, 3, as Longs for long-typed dimensions. A non-numeric item then throws
        // NumberFormatException.
        for (String item : value.split(",")) {
            item = item.trim();
            if (!item.isEmpty()) {
                values.add(longType ? Long.valueOf(item) : item);
            }
        }
        // The values list can be empty when value holds only commas or spaces; the filter is still
        // built with it.
        return new QFilter(dimNumber, conditionEnum == FilterConditionEnum.IN ? "in" : "not in", values);
    }

    /**
     * 维度值为空：null、空白文本、0
     */
    public static boolean dimValueIsEmpty(Object value) {
        // Only Long and Integer zero count as empty; a zero of any other Number type, such as
        // BigDecimal, does not.
        return value == null || value instanceof String && StringUtils.isBlank((String) value)
                || (value instanceof Long || value instanceof Integer) && ((Number) value).longValue() == 0L;
    }
}
