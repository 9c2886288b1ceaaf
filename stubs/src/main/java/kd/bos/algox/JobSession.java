package kd.bos.algox;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DbOutput;
import kd.bos.db.Database;

/**
 * Stand-in for the host platform (kd.bos): a data-flow job, run in this process by commit. commit
 * first computes every node that feeds an output, then writes all outputs, in the order declared,
 * on one new connection that it commits (or rolls back, throwing, on failure). The job's writes are
 * not part of the caller's transaction. The timeout is not enforced.
 */
public class JobSession {

    private final String name;

    private final List<DataSetX> outputNodes = new ArrayList<>();

    private final List<DbOutput> outputs = new ArrayList<>();

    JobSession(String name) {
        this.name = name;
    }

    public DataSetX fromInput(OrmInput input) {
        return new DataSetX(this, input.getRowMeta(), () -> rows(input.read()));
    }

    public DataSetX fromInput(DbInput input) {
        return new DataSetX(this, input.getRowMeta(), () -> rows(input.read()));
    }

    void addOutput(DataSetX node, DbOutput output) {
        outputNodes.add(node);
        outputs.add(output);
    }

    public void commit(int timeout, TimeUnit unit) {
        outputNodes.forEach(DataSetX::rows);
        try (Connection conn = Database.open()) {
            conn.setAutoCommit(false);
            try {
                for (int i = 0; i < outputs.size(); i++) {
                    outputs.get(i).write(conn, outputNodes.get(i).rows().stream().map(RowX::values)
                            .collect(Collectors.toList()));
                }
                conn.commit();
            } catch (SQLException | RuntimeException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("AlgoX job " + name + " failed: " + e.getMessage(), e);
        }
    }

    private static List<RowX> rows(DataSet set) {
        int size = set.getRowMeta().getFieldCount();
        List<RowX> rows = new ArrayList<>();
        for (Row row : set) {
            RowX rowX = new RowX(size);
            for (int i = 0; i < size; i++) {
                rowX.set(i, row.get(i));
            }
            rows.add(rowX);
        }
        return rows;
    }
}
