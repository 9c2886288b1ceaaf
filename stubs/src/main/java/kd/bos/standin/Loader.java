package kd.bos.standin;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the host platform (kd.bos): the host's loader (not a platform API). load reads one
 * JSON input: "entities" (definitions to register, as in metadata/*.json) and "data" (entity number
 * -> rows, saved in file order; a row maps property -> value, a ref to the referenced id, an entry
 * to an array of rows, a date to "yyyy-MM-dd[ HH:mm:ss]"; absent properties keep their defaults).
 * clear empties every table.
 */
public final class Loader {

    private Loader() {
    }

    /**
     * Loads a file (a file system path, else a class path resource) and returns its parsed root,
     * key order kept.
     */
    public static JSONObject load(String path) {
        JSONObject root = JSON.parseObject(read(path), Feature.OrderedField);
        JSONArray entities = root.getJSONArray("entities");
        if (entities != null) {
            EntityMetadataCache.register(entities.toJavaList(JSONObject.class));
        }
        JSONObject data = root.getJSONObject("data");
        if (data != null) {
            for (Map.Entry<String, Object> entity : data.entrySet()) {
                JSONArray rows = (JSONArray) entity.getValue();
                DynamicObject[] objects = new DynamicObject[rows.size()];
                for (int i = 0; i < objects.length; i++) {
                    objects[i] = BusinessDataServiceHelper.newDynamicObject(entity.getKey());
                    fill(objects[i], rows.getJSONObject(i));
                }
                SaveServiceHelper.save(objects);
            }
        }
        return root;
    }

    /**
     * Deletes every row of every table; the definitions stay.
     */
    public static void clear() {
        Orm.clear(EntityMetadataCache.getDataEntityTypes());
    }

    private static void fill(DynamicObject object, JSONObject row) {
        EntityType type = object.getDataEntityType();
        for (Map.Entry<String, Object> value : row.entrySet()) {
            FieldProp field = type.getProperty(value.getKey());
            if (field != null && field.isEntry()) {
                DynamicObjectCollection entryRows = object.getDynamicObjectCollection(field.getName());
                for (Object entryRow : (JSONArray) value.getValue()) {
                    fill(entryRows.addNew(), (JSONObject) entryRow);
                }
            } else {
                object.set(value.getKey(), value.getValue());
            }
        }
    }

    private static String read(String path) {
        try {
            Path file = Paths.get(path);
            if (!Files.isRegularFile(file)) {
                URL resource = Thread.currentThread().getContextClassLoader().getResource(path);
                if (resource == null) {
                    throw new IllegalArgumentException("No such file or class path resource: " + path);
                }
                file = Paths.get(resource.toURI());
            }
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }
}
