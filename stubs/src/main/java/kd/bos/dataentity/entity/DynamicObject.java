package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Orm;

/**
 * Stand-in for the host platform (kd.bos): a data entity. A typed object (an entity or entry row)
 * holds every property of its type; a flat query row (type null) holds the selected keys. Values
 * are kept as set and converted when read through a typed getter or saved. A ref holds the
 * referenced object or its primary key; get/getDynamicObject load the referenced object on first
 * use, "ref_id" gives its primary key. Dotted paths ("group.number") go through references.
 */
public class DynamicObject extends DataEntityBase {

    private static final long serialVersionUID = 1L;

    private final EntityType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Referenced objects loaded so far, by ref property. */
    private final Map<String, DynamicObject> loadedRefs = new HashMap<>();

    /**
     * A typed object holding its properties' defaults, or (type null) an empty flat row.
     */
    public DynamicObject(EntityType type) {
        this.type = type;
        if (type != null) {
            for (FieldProp field : type.getFields()) {
                values.put(field.getName(), defaultValue(field));
            }
        }
    }

    private static Object defaultValue(FieldProp field) {
        switch (field.getType()) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "string":
            case "combo":
                return "";
            case "entry":
                return new DynamicObjectCollection(field.getEntryType());
            default:
                return null;
        }
    }

    /**
     * The type, or null for a flat query row.
     */
    public EntityType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            FieldProp field = type == null ? null : type.getProperty(name);
            return field != null && field.isRef() ? refObject(field) : values.get(name);
        }
        if (type != null && name.endsWith("_id")) {
            FieldProp field = type.getProperty(name.substring(0, name.length() - 3));
            if (field != null && field.isRef()) {
                return refPk(field);
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0 && values.containsKey(name.substring(0, dot))) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("No property '" + name + "' in " + describe());
    }

    public void set(String name, Object value) {
        if (type != null && type.getProperty(name) == null) {
            throw new IllegalArgumentException("No property '" + name + "' in " + describe());
        }
        values.put(name, value);
        loadedRefs.remove(name);
    }

    public String getString(String name) {
        return Orm.toText(scalar(name));
    }

    public long getLong(String name) {
        Object value = Orm.convert(scalar(name), "long");
        return value == null ? 0L : (Long) value;
    }

    public int getInt(String name) {
        Object value = Orm.convert(scalar(name), "int");
        return value == null ? 0 : (Integer) value;
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) Orm.convert(scalar(name), "decimal");
    }

    public Date getDate(String name) {
        return (Date) Orm.convert(scalar(name), "date");
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * The value for a scalar getter: a ref of this object gives its primary key (nothing loaded).
     */
    private Object scalar(String name) {
        FieldProp field = type == null ? null : type.getProperty(name);
        return field != null && field.isRef() ? refPk(field) : get(name);
    }

    private Object refPk(FieldProp field) {
        Object value = values.get(field.getName());
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        pk = Orm.convert(pk, field.getValueType());
        if (pk == null) {
            return "long".equals(field.getValueType()) ? (Object) 0L : "";
        }
        return pk;
    }

    private DynamicObject refObject(FieldProp field) {
        Object value = values.get(field.getName());
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        Object pk = refPk(field);
        if (Long.valueOf(0L).equals(pk) || pk.toString().trim().isEmpty()) {
            return null;
        }
        if (!loadedRefs.containsKey(field.getName())) {
            loadedRefs.put(field.getName(), BusinessDataServiceHelper.loadSingle(pk, field.getRefEntity()));
        }
        return loadedRefs.get(field.getName());
    }

    private String describe() {
        return type == null ? "query row " + values.keySet() : "entity " + type.getName();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type == null ? "" : type.getName()).append('{');
        String separator = "";
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            sb.append(separator).append(entry.getKey()).append('=').append(value);
            separator = ", ";
        }
        return sb.append('}').toString();
    }
}
