package kd.bos.algo.input;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ListDataSet;
import kd.bos.db.Database;

/**
 * Stand-in for the host platform (kd.bos): a data-flow input that runs its SQL with its parameters
 * (every route is the one database) and reads the columns by position as the RowMeta's fields.
 */
public class DbInput {

    private final String algoKey;

    private final String sql;

    private final Object[] params;

    private final RowMeta rowMeta;

    public DbInput(String algoKey, String dbRoute, String sql, Object[] params, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.sql = sql;
        this.params = params == null ? new Object[0] : params;
        this.rowMeta = rowMeta;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * Stand-in only: runs the query, on the thread's transaction connection if one is bound.
     */
    public DataSet read() {
        Connection bound = Database.bound();
        Connection conn = bound != null ? bound : Database.open();
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                Object param = params[i];
                ps.setObject(i + 1, param instanceof Date ? new Timestamp(((Date) param).getTime()) : param);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] values = new Object[rowMeta.getFieldCount()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = convert(rs.getObject(i + 1), rowMeta.getField(i).getDataType());
                    }
                    rows.add(values);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("DbInput " + algoKey + " failed: " + sql, e);
        } finally {
            if (bound == null) {
                try {
                    conn.close();
                } catch (SQLException ignored) {
                    // nothing to do
                }
            }
        }
        return new ListDataSet(algoKey, rowMeta, rows);
    }

    private static Object convert(Object value, DataType type) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case LongType:
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            case IntegerType:
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case BigDecimalType:
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case StringType:
                return value.toString();
            case DateType:
                return new Date(((Date) value).getTime());
            case BooleanType:
                return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.valueOf(value.toString());
            default:
                return value;
        }
    }

    @Override
    public String toString() {
        return "DbInput[" + sql + "]";
    }
}
