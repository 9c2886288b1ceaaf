package kd.bos.algox;

/**
 * Stand-in for the host platform (kd.bos): receives the rows a function emits.
 */
public interface Collector {

    void collect(RowX row);
}
