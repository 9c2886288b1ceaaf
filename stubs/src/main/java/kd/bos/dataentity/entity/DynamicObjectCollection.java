package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stand-in for the host platform (kd.bos): a list of data entities (entry rows, query rows).
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
}
