package kd.bos.algo.input;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ListDataSet;
import kd.bos.standin.Orm;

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
        this.params = params;
        this.rowMeta = rowMeta;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * Stand-in only: runs the query, on the thread's transaction connection if one is bound.
     */
    public DataSet read() {
        return new ListDataSet(algoKey, rowMeta, Orm.read(conn -> {
            List<Object[]> rows = new ArrayList<>();
            try (PreparedStatement ps = Orm.prepare(conn, sql, Arrays.asList(params));
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] values = new Object[rowMeta.getFieldCount()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = rs.getObject(i + 1);
                    }
                    rows.add(values);
                }
            }
            return rows;
        }));
    }
}
