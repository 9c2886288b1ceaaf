package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.Database;

/**
 * Stand-in for the host platform (kd.bos): transactions on the thread. required joins the bound
 * transaction or begins one (a connection with autocommit off, bound to the thread); notSupported
 * unbinds it until its handle closes, so work under it commits at once.
 */
public final class TX {

    private TX() {
    }

    public static TXHandle required(String name) {
        TXHandle current = TXHandle.current();
        if (current != null) {
            return new TXHandle(current);
        }
        Connection connection = Database.open();
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return TXHandle.begin(connection);
    }

    public static TXHandle notSupported(String name) {
        return TXHandle.suspend();
    }
}
