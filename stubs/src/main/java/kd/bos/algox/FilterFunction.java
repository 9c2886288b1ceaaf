package kd.bos.algox;

import java.io.Serializable;

/**
 * Stand-in for the host platform (kd.bos): a data-flow row test; rows failing it are dropped.
 */
public abstract class FilterFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract boolean test(RowX row);
}
