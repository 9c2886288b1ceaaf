/*
 * Types come from a lazy class path scan plus run-time registrations. define parses a whole batch
 * into TYPES before it creates any table, because a ref column needs the referenced type's key.
 * The first lookup takes the class lock and loads, and other threads wait on that lock.
 */
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Orm;

/**
 * Stand-in for the host platform (kd.bos): entity types, defined by every metadata/*.json on the
 * class path (read, and their tables created, on first use) and by definitions registered at run
 * time (tables created at once).
 */
public final class EntityMetadataCache {

    private static final Map<String, EntityType> TYPES = new ConcurrentHashMap<>();

    private static volatile boolean loaded;

    /** Guarded by the class lock: true while the class path definitions are being defined. */
    private static boolean loading;

    private EntityMetadataCache() {
    }

    public static EntityType getDataEntityType(String number) {
        loadClassPath();
        EntityType type = TYPES.get(number);
        if (type == null) {
            throw new KDBizException("Entity is not defined: " + number);
        }
        return type;
    }

    /**
     * Registers definitions (the stand-in's metadata JSON) and creates their tables. Not a platform
     * API.
     */
    public static void register(List<JSONObject> definitions) {
        loadClassPath();
        define(definitions);
    }

    /**
     * Every defined entity type. Not a platform API.
     */
    public static Collection<EntityType> getDataEntityTypes() {
        loadClassPath();
        return new ArrayList<>(TYPES.values());
    }

    private static synchronized void define(List<JSONObject> definitions) {
        List<EntityType> types = new ArrayList<>(definitions.size());
        for (JSONObject definition : definitions) {
            EntityType type = parse(definition, null);
            TYPES.put(type.getName(), type);
            types.add(type);
        }
        // Tables only after all are known: a ref column takes the type of the referenced key.
        for (EntityType type : types) {
            Orm.createTables(type);
        }
    }

    private static EntityType parse(JSONObject definition, EntityType parent) {
        String name = parent == null ? required(definition, "number", null)
                : parent.getName() + "." + required(definition, "name", parent.getName());
        EntityType type = new EntityType(name, required(definition, "table", name),
                "string".equals(definition.getString("pk")), parent);
        for (Object item : definition.getJSONArray("properties")) {
            JSONObject property = (JSONObject) item;
            String propertyName = required(property, "name", name);
            String propertyType = required(property, "type", name + "." + propertyName);
            // Scalar, combo and ref properties get "f" plus their name as the column. An entry
            // gets none, because parse recurses for its rows and names that type parent.name, as
            // in "bd_x.entries".
            String column = "f" + propertyName;
            switch (propertyType) {
                case "string":
                case "long":
                case "int":
                case "decimal":
                case "date":
                case "boolean":
                    type.add(new FieldProp(propertyName, propertyType, column, null, null));
                    break;
                case "combo":
                    List<ValueMapItem> items = new ArrayList<>();
                    if (property.getJSONArray("items") != null) {
                        for (Object combo : property.getJSONArray("items")) {
                            JSONObject comboItem = (JSONObject) combo;
                            items.add(new ValueMapItem(comboItem.getString("value"),
                                    new LocaleString(comboItem.getString("name"))));
                        }
                    }
                    type.add(new ComboProp(propertyName, column, items));
                    break;
                case "ref":
                    type.add(new FieldProp(propertyName, propertyType, column,
                            required(property, "entity", name + "." + propertyName), null));
                    break;
                case "entry":
                    type.add(new FieldProp(propertyName, propertyType, null, null, parse(property, type)));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown property type '" + propertyType + "' of "
                            + name + "." + propertyName);
            }
        }
        return type;
    }

    private static String required(JSONObject json, String key, String owner) {
        String value = json.getString(key);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Metadata" + (owner == null ? "" : " of " + owner)
                    + " lacks \"" + key + "\": " + json);
        }
        return value;
    }

    private static void loadClassPath() {
        if (loaded) {
            return;
        }
        synchronized (EntityMetadataCache.class) {
            // Creating the tables looks types up again on this thread: loading lets it through.
            if (loaded || loading) {
                return;
            }
            loading = true;
            try {
                define(readClassPath());
                loaded = true;
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Cannot read metadata/*.json from the class path", e);
            } finally {
                loading = false;
            }
        }
    }

    /**
     * The metadata/*.json files of every class path directory (the build's classes directories).
     */
    private static List<JSONObject> readClassPath() throws IOException, URISyntaxException {
        List<JSONObject> definitions = new ArrayList<>();
        Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources("metadata");
        while (urls.hasMoreElements()) {
            File[] files = new File(urls.nextElement().toURI()).listFiles((dir, file) -> file.endsWith(".json"));
            // Files are read in name order within each directory, so a later file with the same
            // number replaces an earlier one in TYPES.
            Arrays.sort(files);
            for (File file : files) {
                definitions.add(JSON.parseObject(new String(
                        Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            }
        }
        return definitions;
    }
}
