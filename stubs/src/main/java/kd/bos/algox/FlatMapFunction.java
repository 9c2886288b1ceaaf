package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * Stand-in for the host platform (kd.bos): a data-flow function, one row in, zero or more rows out.
 * getResultRowMeta describes the rows it emits.
 */
public abstract class FlatMapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void flatMap(RowX row, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
