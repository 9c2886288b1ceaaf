package kd.bos.entity;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.FieldProp;

/**
 * Stand-in for the host platform (kd.bos): the type of an entity or of an entry's rows: its table
 * and properties ("id" first). A main entity's key column is fid; an entry row's is fentryid, and
 * its fid holds the parent's id.
 */
public class EntityType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String table;

    private final boolean stringPk;

    private final EntityType parent;

    private final Map<String, FieldProp> fields = new LinkedHashMap<>();

    EntityType(String name, String table, boolean stringPk, EntityType parent) {
        this.name = name;
        this.table = table;
        this.stringPk = stringPk;
        this.parent = parent;
        add(new FieldProp("id", stringPk ? "string" : "long", getPkColumn(), null, null));
    }

    void add(FieldProp field) {
        fields.put(field.getName(), field);
    }

    /**
     * The entity number; for an entry, "parent.entry".
     */
    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public boolean isStringPk() {
        return stringPk;
    }

    /**
     * The owning type of an entry, null for a main entity.
     */
    public EntityType getParent() {
        return parent;
    }

    public String getPkColumn() {
        return parent == null ? "fid" : "fentryid";
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        properties.addAll(fields.values());
        return properties;
    }

    /**
     * The named property, or null when the type has none.
     */
    public FieldProp getProperty(String name) {
        return fields.get(name);
    }

    public Collection<FieldProp> getFields() {
        return Collections.unmodifiableCollection(fields.values());
    }
}
