/*
 * Static helpers that delegate to PACommonConstans to turn a table number into the model's main
 * and detail entity names; the private constructor prevents any instance.
 */
package kd.fi.pa.utils;

import kd.fi.pa.common.constant.PACommonConstans;

/**
 * 分析模型实体编号：与 PACommonConstans 同名，引擎写入的实体即数据复核读取的实体。
 */
public class AnalysisModelUtil {

    private AnalysisModelUtil() {
    }

    public static String buildEntityNumber(String tableNumber) {
        return PACommonConstans.buildEntityName(tableNumber);
    }

    public static String buildDetailEntityNumber(String tableNumber) {
        return PACommonConstans.buildDetailEntityName(tableNumber);
    }
}
