/*
 * Holds shared constant values: a database status field key, long flags for add, update and
 * rollback, and the keys for yearly and quarterly aggregation periods.
 */
package kd.fi.pa.enginealgox.constant;

/**
 * @Description 业务常量类
 */
public class BusinessAlgoXConstant {
    /**
     * 数据库操作状态字段
     */
    public static final String FIELD_DB_STATUS = "dbstatus";

    public static final long ADD_FLAG = 1L;

    public static final long UPDATE_FLAG = 2L;

    public static final long ROLLBACK_FLAG = -1L;

    public static final String YEAR_AGG_PERIOD = "periodyear";

    public static final String QUARTER_AGG_PERIOD = "periodquarter";

    private BusinessAlgoXConstant(){

    }
}
