package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * Stand-in for the host platform (kd.bos): the base of data entities.
 */
public abstract class DataEntityBase implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Object getPkValue();
}
