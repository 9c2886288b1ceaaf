package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.Database;

/**
 * Stand-in for the host platform (kd.bos): a handle on a transaction from TX. markRollback marks the
 * whole transaction; the handle that began it commits or rolls back when it closes and unbinds the
 * connection. A notSupported handle rebinds the suspended transaction when it closes.
 */
public class TXHandle implements AutoCloseable {

    /** The outermost required handle of this thread's transaction. */
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    /** The handle that began the transaction (this one when outermost); null for notSupported. */
    private final TXHandle owner;

    private final Connection connection;

    /** notSupported: the transaction suspended while this handle is open. */
    private final TXHandle suspended;

    private boolean rollback;

    private boolean closed;

    private TXHandle(TXHandle owner, Connection connection, TXHandle suspended) {
        this.owner = owner == null && connection != null ? this : owner;
        this.connection = connection;
        this.suspended = suspended;
    }

    TXHandle(TXHandle owner) {
        this(owner, null, null);
    }

    static TXHandle current() {
        return CURRENT.get();
    }

    static TXHandle begin(Connection connection) {
        TXHandle handle = new TXHandle(null, connection, null);
        CURRENT.set(handle);
        Database.bind(connection);
        return handle;
    }

    static TXHandle suspend() {
        TXHandle suspended = CURRENT.get();
        CURRENT.remove();
        Database.bind(null);
        return new TXHandle(null, null, suspended);
    }

    public void markRollback() {
        if (owner != null) {
            owner.rollback = true;
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner == null) {
            if (suspended != null) {
                CURRENT.set(suspended);
                Database.bind(suspended.connection);
            }
            return;
        }
        if (owner != this) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            CURRENT.remove();
            Database.bind(null);
            try {
                connection.close();
            } catch (SQLException e) {
                // closing after commit or rollback; nothing left to undo
            }
        }
    }
}
