package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * Stand-in for the host platform (kd.bos): a data-flow function, called once per key with the rows
 * of both sides (either may be empty). getResultRowMeta describes the rows it emits.
 */
public abstract class CoGroupFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void coGroup(Iterable<RowX> left, Iterable<RowX> right, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
