package kd.bos.entity.property;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;

/**
 * Stand-in for the host platform (kd.bos): a property of an entity type as the stand-in's metadata
 * JSON defines it. Type is one of string, long, int, decimal, date, boolean, combo, ref, entry.
 */
public class FieldProp implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String type;

    private final String column;

    private final String refEntity;

    private final EntityType entryType;

    public FieldProp(String name, String type, String column, String refEntity, EntityType entryType) {
        this.name = name;
        this.type = type;
        this.column = column;
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * The column: f + name ("fid" / "fentryid" for "id"); null for an entry.
     */
    public String getColumn() {
        return column;
    }

    /**
     * The referenced entity number (ref only).
     */
    public String getRefEntity() {
        return refEntity;
    }

    /**
     * The rows' type (entry only).
     */
    public EntityType getEntryType() {
        return entryType;
    }

    public boolean isRef() {
        return "ref".equals(type);
    }

    public boolean isEntry() {
        return "entry".equals(type);
    }

    /**
     * The type of the stored value: string, long, int, decimal, date or boolean. A combo stores a
     * string, a ref the referenced primary key (long or string).
     */
    public String getValueType() {
        if (isRef()) {
            return EntityMetadataCache.getDataEntityType(refEntity).isStringPk() ? "string" : "long";
        }
        return "combo".equals(type) ? "string" : type;
    }
}
