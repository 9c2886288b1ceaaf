/*
 * Derives an analysis model's entity and table names from its table number: entities use the
 * number itself or add "_detail", tables add a "t_" prefix, e.g. "m1" gives entity "m1_detail" and
 * table "t_m1_detail".
 */
package kd.fi.pa.common.constant;

/**
 * 分析模型按其表编号 (tablenumber) 生成的实体与表名
 */
public class PACommonConstans {

    private PACommonConstans() {
    }

    /** 模型 (汇总) 实体 */
    public static String buildEntityName(String tableNumber) {
        return tableNumber;
    }

    /** 模型 (汇总) 表 */
    public static String buildTableName(String tableNumber) {
        return "t_" + tableNumber;
    }

    /** 模型明细实体 */
    public static String buildDetailEntityName(String tableNumber) {
        return tableNumber + "_detail";
    }

    /** 模型明细表 */
    public static String buildDetailTableName(String tableNumber) {
        return "t_" + tableNumber + "_detail";
    }
}
