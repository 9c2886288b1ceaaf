package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Orm;

/**
 * Stand-in for the host platform (kd.bos): flat queries. The select list names property paths
 * ("a", "a.b", "entry.x"), each optionally followed by an alias; a row's keys are the aliases or
 * else the paths as written. A reference gives the referenced primary key.
 */
public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        Orm.Result result = Orm.select(EntityMetadataCache.getDataEntityType(entity), fields, filters, null);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object[] values : result.rows) {
            DynamicObject row = new DynamicObject(null);
            for (int i = 0; i < values.length; i++) {
                row.set(result.names.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The first row, or null.
     */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Primary keys of the matching objects; limit -1 means all.
     */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
        return Orm.selectPks(EntityMetadataCache.getDataEntityType(entity), filters, orderBy, limit);
    }

    /**
     * The rows as an in-memory DataSet named algoKey.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        Orm.Result result = Orm.select(EntityMetadataCache.getDataEntityType(entity), fields, filters, orderBy);
        Field[] columns = new Field[result.names.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new Field(result.names.get(i), DataType.forValueType(result.types.get(i)));
        }
        return new ListDataSet(algoKey, new RowMeta(columns), result.rows);
    }
}
