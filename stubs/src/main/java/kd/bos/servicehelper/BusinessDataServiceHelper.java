package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Orm;

/**
 * Stand-in for the host platform (kd.bos): loads whole objects (every property, entries, references
 * read on first use) from the database. The "FromCache" variants read the same data; the fields
 * argument is ignored. Maps are keyed by primary key, in query order.
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, filters).values().toArray(new DynamicObject[0]);
    }

    /**
     * The object, or null when no object has that primary key.
     */
    public static DynamicObject loadSingle(Object pk, String entity) {
        List<DynamicObject> objects = Orm.load(EntityMetadataCache.getDataEntityType(entity), Collections.singletonList(pk));
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingleFromCache(entity, filters);
    }

    /**
     * The first matching object, or null.
     */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        EntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> objects = Orm.load(type, Orm.selectPks(type, filters, null, 1));
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        EntityType type = EntityMetadataCache.getDataEntityType(entity);
        return toMap(Orm.load(type, Orm.selectPks(type, filters, orderBy, -1)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return toMap(Orm.load(EntityMetadataCache.getDataEntityType(entity), Arrays.asList(pks)));
    }

    /**
     * A new object of the entity: every property at its default (0, "", false, null for dates and
     * references, no entry rows).
     */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    private static Map<Object, DynamicObject> toMap(List<DynamicObject> objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject object : objects) {
            map.put(object.getPkValue(), object);
        }
        return map;
    }
}
