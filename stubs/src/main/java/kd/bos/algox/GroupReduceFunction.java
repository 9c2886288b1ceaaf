package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * Stand-in for the host platform (kd.bos): a data-flow function, called once per group with its
 * rows. getResultRowMeta describes the rows it emits.
 */
public abstract class GroupReduceFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
