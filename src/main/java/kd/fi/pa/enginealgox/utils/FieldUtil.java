/*
 * Builds the column names used in AlgoX rows by adding fixed prefixes or suffixes to field names.
 * The Alias variants pair a source field with its formatted name for ORM selection, so the query
 * result uses the same column name later steps look up.
 */
package kd.fi.pa.enginealgox.utils;

/**
 * AlgoX 字段名格式化；每个 xxxFormatAlias(f) 是 ORM 选择项 "f xxxFormat(f)"，别名即 xxxFormat(f) 所给列名
 */
public final class FieldUtil {

    private FieldUtil() {
    }

    /**
     * 执行日志的配置缓存 key
     */
    public static String configFormat(String logId) {
        return "pa_algox_config_" + logId;
    }

    /**
     * 映射关系行中源维度的列
     */
    public static String sourceFormat(String dimNumber) {
        // Example: sourceFormat("org") gives "sf_org"; targetFormat gives "tf_org" for the same
        // dimension.
        return "sf_" + dimNumber;
    }

    /**
     * 映射关系行中目标维度的列
     */
    public static String targetFormat(String dimNumber) {
        return "tf_" + dimNumber;
    }

    /**
     * 模型行中维度下级字段的列；"dim.field" 选出的列为 "dim_" + modelFormat("field")
     */
    public static String modelFormat(String field) {
        // Example: modelFormat("org.number") gives "org_number".
        return field.replace('.', '_');
    }

    public static String modelFormatAlias(String field) {
        return field + " " + modelFormat(field);
    }

    /**
     * 映射表行中映射表字段的列
     */
    public static String otherFormat(String field) {
        return "of_" + field;
    }

    public static String otherFormatAlias(String field) {
        return field + " " + otherFormat(field);
    }

    /**
     * 映射表目标字段翻译后的维度值列，即 valueFormat(otherFormat(field))
     */
    public static String otherValueFormat(String field) {
        // Example: otherValueFormat("amt") gives "of_amt_value".
        return valueFormat(otherFormat(field));
    }

    public static String valueFormat(String name) {
        return name + "_value";
    }

    /**
     * 维度资料行中目标字段的列
     */
    public static String dimFormat(String field) {
        return "df_" + field;
    }

    public static String dimFormatAlias(String field) {
        return field + " " + dimFormat(field);
    }

    /**
     * 维度资料行中维度值 (资料 id) 的列
     */
    public static String dimValueFormat(String field) {
        return "dv_" + field;
    }

    public static String dimValueFormatAlias(String field) {
        // The selected column is always id, whatever field is passed; only the alias changes, e.g.
        // "id dv_org".
        return "id " + dimValueFormat(field);
    }
}
