package kd.bos.standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.Database;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform (kd.bos): the ORM's work on the one H2 database for the service
 * helpers (tables, selects over property paths with QFilters, load, save, value conversion). Not a
 * platform API. Reads and writes use the thread's transaction connection when one is bound, else a
 * new connection (a save outside a transaction commits as a whole).
 */
public final class Orm {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private Orm() {
    }

    /**
     * A select's result: column names (alias or path) and value types, and the rows.
     */
    public static final class Result {

        public final List<String> names = new ArrayList<>();

        public final List<String> types = new ArrayList<>();

        public final List<Object[]> rows = new ArrayList<>();
    }

    /**
     * Work on a connection.
     */
    public interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    /**
     * Runs the work on the thread's transaction connection, else on a new connection.
     */
    public static <T> T read(Work<T> work) {
        try {
            Connection bound = Database.bound();
            if (bound != null) {
                return work.run(bound);
            }
            try (Connection connection = Database.open()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void write(Work<?> work) {
        try {
            Connection bound = Database.bound();
            if (bound != null) {
                work.run(bound);
                return;
            }
            try (Connection connection = Database.open()) {
                connection.setAutoCommit(false);
                try {
                    work.run(connection);
                    connection.commit();
                } catch (SQLException | RuntimeException e) {
                    connection.rollback();
                    throw e;
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- tables

    /**
     * Creates the tables of a type and its entries unless they exist. DDL runs on its own
     * connection, outside any transaction.
     */
    public static void createTables(EntityType type) {
        try (Connection connection = Database.open()) {
            createTable(connection, type);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot create the table of " + type.getName() + ": " + e.getMessage(), e);
        }
    }

    private static void createTable(Connection connection, EntityType type) throws SQLException {
        List<String> columns = new ArrayList<>();
        if (type.getParent() != null) {
            columns.add("fid " + sqlType(type.getParent().isStringPk() ? "string" : "long"));
            columns.add("fseq INT DEFAULT 0");
        }
        for (FieldProp field : type.getFields()) {
            if (field.isEntry()) {
                createTable(connection, field.getEntryType());
            } else if ("id".equals(field.getName())) {
                columns.add(field.getColumn() + " " + sqlType(field.getValueType()) + " PRIMARY KEY");
            } else {
                columns.add(field.getColumn() + " " + sqlType(field.getValueType()) + defaultClause(field));
            }
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS " + type.getTable() + " (" + String.join(", ", columns) + ")");
        }
    }

    private static String sqlType(String valueType) {
        switch (valueType) {
            case "long":
                return "BIGINT";
            case "int":
                return "INT";
            case "decimal":
                return "NUMERIC(23,10)";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "BOOLEAN";
            default:
                return "VARCHAR";
        }
    }

    private static String defaultClause(FieldProp field) {
        switch (field.getType()) {
            case "long":
            case "int":
            case "decimal":
                return " DEFAULT 0";
            case "boolean":
                return " DEFAULT FALSE";
            case "string":
            case "combo":
                return " DEFAULT ''";
            default:
                return "";
        }
    }

    /**
     * Deletes every row of the types' tables.
     */
    public static void clear(Collection<EntityType> types) {
        write(connection -> {
            try (Statement statement = connection.createStatement()) {
                for (EntityType type : types) {
                    for (FieldProp field : type.getFields()) {
                        if (field.isEntry()) {
                            statement.execute("DELETE FROM " + field.getEntryType().getTable());
                        }
                    }
                    statement.execute("DELETE FROM " + type.getTable());
                }
            }
            return null;
        });
    }

    // ---------------------------------------------------------------- select

    /**
     * Flat rows of a select list: "a", "a.b", "entry.x", each optionally followed by an alias
     * ("a.b alias" or "a.b as alias"). A ref gives the referenced primary key.
     */
    public static Result select(EntityType type, String fields, QFilter[] filters, String orderBy) {
        Sql sql = new Sql(type);
        Result result = new Result();
        StringBuilder list = new StringBuilder();
        for (String item : fields.split(",")) {
            String[] tokens = item.trim().split("\\s+");
            if (tokens[0].isEmpty()) {
                continue;
            }
            Column column = sql.column(tokens[0]);
            list.append(list.length() == 0 ? "" : ", ").append(column.sql);
            result.names.add(tokens[tokens.length - 1]);
            result.types.add(column.type);
        }
        String where = sql.where(filters);
        String order = sql.orderBy(orderBy);
        String text = "SELECT " + list + sql.from() + where + order;
        return read(connection -> {
            try (PreparedStatement statement = prepare(connection, text, sql.params);
                 ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[result.names.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = fromDb(rs.getObject(i + 1), result.types.get(i));
                    }
                    result.rows.add(row);
                }
            }
            return result;
        });
    }

    /**
     * The primary keys of the matching objects, each once, in orderBy order; limit -1 = all.
     */
    public static List<Object> selectPks(EntityType type, QFilter[] filters, String orderBy, int limit) {
        Sql sql = new Sql(type);
        String where = sql.where(filters);
        String order = sql.orderBy(orderBy);
        String text = "SELECT t0." + type.getPkColumn() + sql.from() + where + order;
        String pkType = type.isStringPk() ? "string" : "long";
        return read(connection -> {
            Set<Object> pks = new LinkedHashSet<>();
            try (PreparedStatement statement = prepare(connection, text, sql.params);
                 ResultSet rs = statement.executeQuery()) {
                while ((limit < 0 || pks.size() < limit) && rs.next()) {
                    pks.add(fromDb(rs.getObject(1), pkType));
                }
            }
            return new ArrayList<>(pks);
        });
    }

    /**
     * Whole objects with their entries, in the order of pks; missing ones are left out.
     */
    public static List<DynamicObject> load(EntityType type, Collection<?> pks) {
        Set<Object> distinct = new LinkedHashSet<>();
        for (Object pk : pks) {
            Object key = convert(pk, type.isStringPk() ? "string" : "long");
            if (key != null) {
                distinct.add(key);
            }
        }
        List<Object> keys = new ArrayList<>(distinct);
        if (keys.isEmpty()) {
            return new ArrayList<>();
        }
        String in = " IN (" + String.join(", ", Collections.nCopies(keys.size(), "?")) + ")";
        return read(connection -> {
            Map<Object, DynamicObject> objects = new HashMap<>();
            try (PreparedStatement statement = prepare(connection,
                    "SELECT * FROM " + type.getTable() + " WHERE " + type.getPkColumn() + in, keys);
                 ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    DynamicObject object = readObject(rs, type);
                    objects.put(object.getPkValue(), object);
                }
            }
            for (FieldProp field : type.getFields()) {
                if (!field.isEntry()) {
                    continue;
                }
                EntityType entryType = field.getEntryType();
                try (PreparedStatement statement = prepare(connection, "SELECT * FROM " + entryType.getTable()
                        + " WHERE fid" + in + " ORDER BY fid, fseq", keys);
                     ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        DynamicObject parent = objects.get(fromDb(rs.getObject("fid"), type.isStringPk() ? "string" : "long"));
                        parent.getDynamicObjectCollection(field.getName()).add(readObject(rs, entryType));
                    }
                }
            }
            List<DynamicObject> result = new ArrayList<>(objects.size());
            for (Object key : keys) {
                if (objects.containsKey(key)) {
                    result.add(objects.get(key));
                }
            }
            return result;
        });
    }

    private static DynamicObject readObject(ResultSet rs, EntityType type) throws SQLException {
        DynamicObject object = new DynamicObject(type);
        for (FieldProp field : type.getFields()) {
            if (!field.isEntry()) {
                Object value = fromDb(rs.getObject(field.getColumn()), field.getValueType());
                // A null keeps the property's default (0, "", false), as a platform column would.
                if (value != null) {
                    object.set(field.getName(), value);
                }
            }
        }
        return object;
    }

    // ---------------------------------------------------------------- save

    /**
     * Inserts or updates each object by primary key (a long pk of 0 gets a new id) and replaces
     * its entry rows.
     */
    public static void save(DynamicObject[] objects) {
        write(connection -> {
            Map<String, PreparedStatement> statements = new HashMap<>();
            try {
                for (DynamicObject object : objects) {
                    if (object != null) {
                        saveObject(connection, statements, object);
                    }
                }
            } finally {
                for (PreparedStatement statement : statements.values()) {
                    statement.close();
                }
            }
            return null;
        });
    }

    private static void saveObject(Connection connection, Map<String, PreparedStatement> statements,
                                   DynamicObject object) throws SQLException {
        EntityType type = object.getDataEntityType();
        if (type == null || type.getParent() != null) {
            throw new IllegalArgumentException("Only entity objects can be saved, not " + object);
        }
        Object pk = ensureId(object, type);
        List<FieldProp> fields = columnFields(type);
        PreparedStatement merge = statement(connection, statements, "MERGE INTO " + type.getTable() + " ("
                + columnList(fields) + ") KEY (fid) VALUES (" + placeholders(fields.size()) + ")");
        bindFields(merge, 1, object, fields);
        merge.executeUpdate();
        for (FieldProp field : type.getFields()) {
            if (!field.isEntry()) {
                continue;
            }
            EntityType entryType = field.getEntryType();
            List<FieldProp> entryFields = columnFields(entryType);
            PreparedStatement delete = statement(connection, statements, "DELETE FROM " + entryType.getTable() + " WHERE fid = ?");
            delete.setObject(1, pk);
            delete.executeUpdate();
            PreparedStatement insert = statement(connection, statements, "INSERT INTO " + entryType.getTable()
                    + " (fid, fseq, " + columnList(entryFields) + ") VALUES (?, ?, " + placeholders(entryFields.size()) + ")");
            int seq = 1;
            for (DynamicObject row : object.getDynamicObjectCollection(field.getName())) {
                ensureId(row, entryType);
                insert.setObject(1, pk);
                insert.setObject(2, seq++);
                bindFields(insert, 3, row, entryFields);
                insert.executeUpdate();
            }
        }
    }

    private static Object ensureId(DynamicObject object, EntityType type) {
        Object pk = convert(object.getPkValue(), type.isStringPk() ? "string" : "long");
        if (pk == null || Long.valueOf(0L).equals(pk) || pk.toString().trim().isEmpty()) {
            if (type.isStringPk()) {
                throw new IllegalArgumentException("An object of " + type.getName() + " needs its id: " + object);
            }
            pk = DB.genLongId(type.getName());
        }
        object.set("id", pk);
        return pk;
    }

    private static List<FieldProp> columnFields(EntityType type) {
        List<FieldProp> fields = new ArrayList<>();
        for (FieldProp field : type.getFields()) {
            if (!field.isEntry()) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static String columnList(List<FieldProp> fields) {
        StringBuilder sb = new StringBuilder();
        for (FieldProp field : fields) {
            sb.append(sb.length() == 0 ? "" : ", ").append(field.getColumn());
        }
        return sb.toString();
    }

    private static void bindFields(PreparedStatement statement, int first, DynamicObject object,
                                   List<FieldProp> fields) throws SQLException {
        for (int i = 0; i < fields.size(); i++) {
            FieldProp field = fields.get(i);
            Object value;
            try {
                value = convert(object.get(field.isRef() ? field.getName() + "_id" : field.getName()), field.getValueType());
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Cannot save " + object.getDataEntityType().getName() + "."
                        + field.getName() + ": " + e.getMessage(), e);
            }
            // An unset ref is stored as NULL.
            if (field.isRef() && (Long.valueOf(0L).equals(value) || "".equals(value))) {
                value = null;
            }
            statement.setObject(first + i, value);
        }
    }

    private static PreparedStatement statement(Connection connection, Map<String, PreparedStatement> statements,
                                               String sql) throws SQLException {
        PreparedStatement statement = statements.get(sql);
        if (statement == null) {
            statement = connection.prepareStatement(sql);
            statements.put(sql, statement);
        }
        return statement;
    }

    private static String placeholders(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    public static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }

    // ---------------------------------------------------------------- values

    /**
     * Converts a value to a value type (string, long, int, decimal, date, boolean): a DynamicObject
     * gives its primary key, a blank string null.
     */
    public static Object convert(Object value, String type) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        if ("string".equals(type)) {
            return toText(value);
        }
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        String text = value.toString().trim();
        switch (type) {
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(text).longValueExact();
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(text).intValueExact();
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(text);
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf(text);
            case "date":
                if (value instanceof Date) {
                    return value;
                }
                try {
                    return new SimpleDateFormat(text.length() > 10 ? DATE_TIME : "yyyy-MM-dd").parse(text);
                } catch (ParseException e) {
                    throw new IllegalArgumentException("Not a date: " + text, e);
                }
            default:
                throw new IllegalArgumentException("Unknown value type " + type);
        }
    }

    /**
     * A value as text: decimals plain, dates "yyyy-MM-dd HH:mm:ss", a DynamicObject its primary key.
     */
    public static String toText(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_TIME).format((Date) value);
        }
        return String.valueOf(value);
    }

    private static Object fromDb(Object raw, String type) {
        if (raw instanceof BigDecimal) {
            BigDecimal decimal = ((BigDecimal) raw).stripTrailingZeros();
            return decimal.scale() < 0 ? decimal.setScale(0) : decimal;
        }
        if (raw instanceof Date) {
            return new Date(((Date) raw).getTime());
        }
        return convert(raw, type);
    }

    // ---------------------------------------------------------------- SQL over property paths

    private static final class Column {

        final String sql;

        final String type;

        Column(String sql, String type) {
            this.sql = sql;
            this.type = type;
        }
    }

    /**
     * One select on a root type (alias t0): resolves property paths to columns, LEFT JOINing each
     * referenced entity or entry once, and collects the parameters of the filters.
     */
    private static final class Sql {

        private final EntityType root;

        private final StringBuilder joins = new StringBuilder();

        private final Map<String, String> aliases = new HashMap<>();

        private final List<Object> params = new ArrayList<>();

        Sql(EntityType root) {
            this.root = root;
        }

        String from() {
            return " FROM " + root.getTable() + " t0" + joins;
        }

        Column column(String path) {
            return resolve(root, "t0", "", path);
        }

        private Column resolve(EntityType type, String alias, String prefix, String path) {
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            FieldProp field = type.getProperty(head);
            if (dot < 0) {
                if (field != null && !field.isEntry()) {
                    return new Column(alias + "." + field.getColumn(), field.getValueType());
                }
            } else if (field != null && (field.isRef() || field.isEntry())) {
                String rest = path.substring(dot + 1);
                if (field.isRef() && "id".equals(rest)) {
                    return new Column(alias + "." + field.getColumn(), field.getValueType());
                }
                EntityType target = field.isRef() ? EntityMetadataCache.getDataEntityType(field.getRefEntity())
                        : field.getEntryType();
                String key = prefix + head;
                String joined = aliases.get(key);
                if (joined == null) {
                    joined = "t" + (aliases.size() + 1);
                    aliases.put(key, joined);
                    joins.append(" LEFT JOIN ").append(target.getTable()).append(' ').append(joined)
                            .append(" ON ").append(joined).append(".fid = ").append(alias).append('.')
                            .append(field.isRef() ? field.getColumn() : type.getPkColumn());
                }
                return resolve(target, joined, key + ".", rest);
            }
            throw new IllegalArgumentException("No property '" + prefix + path + "' in entity " + root.getName());
        }

        String where(QFilter[] filters) {
            List<String> conditions = new ArrayList<>();
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter != null) {
                        conditions.add(filter(filter));
                    }
                }
            }
            return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
        }

        private String filter(QFilter filter) {
            String sql = condition(filter);
            for (QFilter.QFilterNest nest : filter.getNests()) {
                sql = "(" + sql + " " + nest.getOp() + " " + filter(nest.getFilter()) + ")";
            }
            return sql;
        }

        private String condition(QFilter filter) {
            Column column = column(filter.getProperty());
            String cp = filter.getCP() == null ? "" : filter.getCP().trim().toLowerCase(Locale.ROOT);
            Object value = filter.getValue();
            switch (cp) {
                case "in":
                case "not in":
                    List<Object> items = items(value);
                    if (items.isEmpty()) {
                        return "in".equals(cp) ? "1 = 0" : "1 = 1";
                    }
                    for (Object item : items) {
                        params.add(convert(item, column.type));
                    }
                    return column.sql + ("in".equals(cp) ? " IN (" : " NOT IN (") + placeholders(items.size()) + ")";
                case "=":
                case "!=":
                case "<>":
                case ">":
                case ">=":
                case "<":
                case "<=":
                    String op = "!=".equals(cp) ? "<>" : cp;
                    if (value == null && ("=".equals(op) || "<>".equals(op))) {
                        return column.sql + ("=".equals(op) ? " IS NULL" : " IS NOT NULL");
                    }
                    params.add(convert(value, column.type));
                    return column.sql + " " + op + " ?";
                default:
                    throw new IllegalArgumentException("Unsupported compare type '" + filter.getCP() + "' in " + filter);
            }
        }

        private List<Object> items(Object value) {
            List<Object> items = new ArrayList<>();
            if (value instanceof Collection) {
                items.addAll((Collection<?>) value);
            } else if (value != null && value.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(Array.get(value, i));
                }
            } else if (value != null) {
                items.add(value);
            }
            return items;
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (String item : orderBy.split(",")) {
                String[] tokens = item.trim().split("\\s+");
                sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(column(tokens[0]).sql)
                        .append(tokens.length > 1 && "desc".equalsIgnoreCase(tokens[1]) ? " DESC" : " ASC");
            }
            return sb.toString();
        }
    }
}
