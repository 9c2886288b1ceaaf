package kd.bos.logging;

/**
 * Stand-in for the host platform (kd.bos): a logger.
 */
public interface Log {

    void info(String msg);

    void error(String msg);

    void error(String msg, Throwable t);

    boolean isErrorEnabled();
}
