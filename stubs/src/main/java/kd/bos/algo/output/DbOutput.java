package kd.bos.algo.output;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import kd.bos.algo.RowMeta;

/**
 * Stand-in for the host platform (kd.bos): a data-flow sink that runs its SQL (insert, update or
 * delete) once per row, binding the row's values to the ? marks in RowMeta order.
 */
public class DbOutput {

    private final String sql;

    private final RowMeta rowMeta;

    public DbOutput(String dbRoute, String sql, RowMeta rowMeta) {
        this.sql = sql;
        this.rowMeta = rowMeta;
    }

    /**
     * Stand-in only: writes the rows (values in RowMeta order) on the job's connection.
     */
    public void write(Connection conn, List<Object[]> rows) throws SQLException {
        if (rows.isEmpty()) {
            return;
        }
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (Object[] row : rows) {
                for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }
}
