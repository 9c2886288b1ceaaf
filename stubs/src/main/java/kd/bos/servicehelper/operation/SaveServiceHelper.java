package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Orm;

/**
 * Stand-in for the host platform (kd.bos): saves objects, inserting or updating each by primary key
 * (an object without an id gets one) and replacing its entry rows.
 */
public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static void save(DynamicObject[] objects) {
        Orm.save(objects);
    }
}
