/*
 * Builds single-table SELECT, UPDATE and DELETE statements as text. set and eq inline quoted
 * values, in inlines values verbatim, and the range methods add ? placeholders whose values the
 * caller supplies through params in the same order as the placeholders appear. UPDATE and DELETE
 * ignore the conditions and end in "fid = ?", whose value is not kept here.
 */
package kd.fi.pa.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;

/**
 * 单表 SQL 构造器：set/eq 的值内联 (带引号)，区间条件用 ? 占位、其值由 params 依次给出；
 * 链式方法修改本对象并返回 this，条件按调用顺序以 AND 连接
 */
public class PASQLBuilder {

    private final String tableName;

    private final List<String> sets = new ArrayList<>();

    private final List<String> conditions = new ArrayList<>();

    private final List<Object> params = new ArrayList<>();

    public PASQLBuilder(String tableName) {
        this.tableName = tableName;
    }

    public PASQLBuilder set(String column, String value) {
        sets.add(column + " = " + quote(value));
        return this;
    }

    /**
     * 其后为 WHERE 条件
     */
    public PASQLBuilder where() {
        // Adds nothing: conditions go into the WHERE clause whether they are added before or after
        // this call.
        return this;
    }

    public PASQLBuilder eq(String column, String value) {
        conditions.add(column + " = " + quote(value));
        return this;
    }

    /**
     * column IN (v1, v2, ...)，值原样内联 (如子查询)
     */
    public PASQLBuilder in(String column, Object[] values) {
        // Values are joined through String.valueOf with no quoting, so strings must already be
        // valid SQL.
        conditions.add(column + " IN (" + Arrays.stream(values).map(String::valueOf)
                .collect(Collectors.joining(", ")) + ")");
        return this;
    }

    /**
     * column BETWEEN ? AND ?；dataType 为随后 params 的值类型
     */
    public PASQLBuilder betweenAnd(String column, DataType dataType) {
        // dataType is not used here; the two values must follow through params in order, e.g.
        // betweenAnd("fdate", t).params(start, end).
        conditions.add(column + " BETWEEN ? AND ?");
        return this;
    }

    public PASQLBuilder largeEquals(String column, DataType dataType) {
        conditions.add(column + " >= ?");
        return this;
    }

    public PASQLBuilder lessEquals(String column, DataType dataType) {
        conditions.add(column + " <= ?");
        return this;
    }

    /**
     * Appended in call order; placeholders are filled positionally by whoever runs the statement.
     */
    public PASQLBuilder params(Object... values) {
        params.addAll(Arrays.asList(values));
        return this;
    }

    /**
     * params 给出的值，按调用顺序；不为 null
     */
    public Object[] getParams() {
        return params.toArray();
    }

    public String toSelectSQL(String column) {
        // Example: new PASQLBuilder("t_x").eq("fa", "b").toSelectSQL("fid") gives "SELECT fid FROM
        // t_x WHERE fa = 'b'".
        return "SELECT " + column + " FROM " + tableName + getWhereSQL();
    }

    /**
     * UPDATE t SET ... WHERE fid = ?
     */
    public String getCommonUpdateSQL() {
        // Example: set("fa", "o'k") gives "UPDATE t SET fa = 'o''k' WHERE fid = ?"; with no set
        // calls the SET list is empty.
        return "UPDATE " + tableName + " SET " + String.join(", ", sets) + " WHERE fid = ?";
    }

    /**
     * DELETE FROM t WHERE fid = ?
     */
    public String getCommonDeleteSQL() {
        return "DELETE FROM " + tableName + " WHERE fid = ?";
    }

    private String getWhereSQL() {
        return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
    }

    private static String quote(String value) {
        // Doubling single quotes keeps the value inside its literal; a null value throws
        // NullPointerException.
        return "'" + value.replace("'", "''") + "'";
    }
}
