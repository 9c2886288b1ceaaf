package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Stand-in for the host platform (kd.bos): one row of a DataSet, read by position (RowMeta order)
 * or by field name. Typed getters give null for a null cell.
 */
public interface Row {

    Object get(int index);

    Object get(String field);

    Long getLong(String field);

    BigDecimal getBigDecimal(String field);

    String getString(String field);

    Date getDate(String field);
}
