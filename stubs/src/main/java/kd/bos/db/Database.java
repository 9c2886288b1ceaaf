package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the host platform (kd.bos): its one database, an in-process H2 database kept open
 * for the life of the JVM. Every route name ("fias", ...) is this database. Not a platform API.
 */
public final class Database {

    private static final String URL = "jdbc:h2:mem:fias;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";

    private static final ThreadLocal<Connection> BOUND = new ThreadLocal<>();

    private Database() {
    }

    /**
     * A new connection in autocommit mode; the caller closes it.
     */
    public static Connection open() {
        try {
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The connection of the transaction bound to this thread, or null outside a transaction.
     */
    public static Connection bound() {
        return BOUND.get();
    }

    /**
     * Binds (or with null, unbinds) this thread's transaction connection.
     */
    public static void bind(Connection connection) {
        if (connection == null) {
            BOUND.remove();
        } else {
            BOUND.set(connection);
        }
    }
}
