package kd.bos.algo;

/**
 * Stand-in for the host platform (kd.bos): the type of a DataSet column. The constants are
 * singletons, compared with ==.
 */
public enum DataType {
    LongType, IntegerType, StringType, BigDecimalType, DateType, BooleanType;

    /**
     * The column type of an entity property's value type ("long", "int", "decimal", "date",
     * "boolean"; anything else is text). Not a platform API.
     */
    public static DataType forValueType(String valueType) {
        switch (valueType) {
            case "long":
                return LongType;
            case "int":
                return IntegerType;
            case "decimal":
                return BigDecimalType;
            case "date":
                return DateType;
            case "boolean":
                return BooleanType;
            default:
                return StringType;
        }
    }
}
