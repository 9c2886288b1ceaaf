package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

/**
 * Stand-in for the host platform (kd.bos): a list of data entities (entry rows, query rows).
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    /** The type of the entry rows, or null for query rows. */
    private final EntityType rowType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(EntityType rowType) {
        this.rowType = rowType;
    }

    /**
     * Appends a new entry row holding its properties' defaults.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}
