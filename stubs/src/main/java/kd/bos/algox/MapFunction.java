package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * Stand-in for the host platform (kd.bos): a data-flow function, one row in, one row out (a null
 * result drops the row). getResultRowMeta describes the rows it emits.
 */
public abstract class MapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
