package kd.bos.algo;

/**
 * Stand-in for the host platform (kd.bos): the type of a DataSet column. The constants are
 * singletons, compared with ==.
 */
public enum DataType {
    LongType, IntegerType, StringType, BigDecimalType, DateType, BooleanType
}
