package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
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
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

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
 * time (tables created or widened at once).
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

    private static List<JSONObject> readClassPath() throws IOException, URISyntaxException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = EntityMetadataCache.class.getClassLoader();
        }
        List<JSONObject> definitions = new ArrayList<>();
        Enumeration<URL> urls = loader.getResources("metadata");
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("file".equals(url.getProtocol())) {
                File[] files = new File(url.toURI()).listFiles((dir, file) -> file.endsWith(".json"));
                if (files == null) {
                    continue;
                }
                Arrays.sort(files);
                for (File file : files) {
                    definitions.add(JSON.parseObject(new String(
                            Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                }
            } else if ("jar".equals(url.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        String entryName = entry.getName();
                        if (entryName.startsWith("metadata/") && entryName.endsWith(".json")
                                && entryName.indexOf('/', "metadata/".length()) < 0) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                definitions.add(JSON.parseObject(readAll(in)));
                            }
                        }
                    }
                }
            }
        }
        return definitions;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
