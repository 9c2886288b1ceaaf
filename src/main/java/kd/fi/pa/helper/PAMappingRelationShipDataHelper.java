/*
 * Resolves target dimension values for many model rows at once from one mapping relationship. The
 * relationship is loaded once from cache. The source dimension numbers, the target dimension data
 * types and every entry row's parsed source and target JSON are prepared first. Then each input
 * row is compared with all entry rows. It gets either a success result carrying typed target
 * values or a failure result with a localized message.
 */
package kd.fi.pa.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.dto.PAMappingDimensionQResultDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;

/**
 * 映射关系 (pa_mappingrelationship) 取数: each entry row maps source dimension values
 * (sourcedimtext, JSON {dimension number: value}) to target dimension values (targetdimtext).
 */
public class PAMappingRelationShipDataHelper {

    /**
     * Tells fastjson to parse each JSON text into a Map<String, Object>; the one instance serves
     * every call.
     */
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<Map<String, Object>>() {
    };

    private PAMappingRelationShipDataHelper() {
    }

    /**
     * One result per model row: succeeds when exactly one entry row has the row's values on every
     * source dimension (compared as text); its target values are typed as the target dimensions
     * (ids as Long).
     */
    public static List<PAMappingDimensionQResultDTO> queryDimMappingBySourceDims(long relationShipId,
            Map<Long, Map<String, Object>> sourceDimValues) {
        DynamicObject relationShip = BusinessDataServiceHelper.loadSingleFromCache(relationShipId, "pa_mappingrelationship");
        // Only these dimension numbers are compared. Extra keys in an entry's JSON or in an input
        // row are ignored.
        List<String> sourceDims = new ArrayList<>();
        for (DynamicObject dy : relationShip.getDynamicObjectCollection("sourcedim")) {
            sourceDims.add(dy.getDynamicObject("fbasedataid").getString("number"));
        }
        Map<String, DataType> targetTypes = new HashMap<>();
        for (DynamicObject dy : relationShip.getDynamicObjectCollection("targetdim")) {
            DynamicObject dim = dy.getDynamicObject("fbasedataid");
            targetTypes.put(dim.getString("number"),
                    ModelUtil.getDimDataType(dim.getString("dimensiontype"), dim.getString("dimensionsource_id")));
        }
        // Parallel lists: index i in sources and in targets is the same entry row, which the match
        // index relies on.
        List<Map<String, Object>> sources = new ArrayList<>();
        List<Map<String, Object>> targets = new ArrayList<>();
        for (DynamicObject dy : relationShip.getDynamicObjectCollection("entryentity")) {
            sources.add(JSON.parseObject(dy.getString("sourcedimtext"), MAP_TYPE));
            targets.add(JSON.parseObject(dy.getString("targetdimtext"), MAP_TYPE));
        }

        List<PAMappingDimensionQResultDTO> results = new ArrayList<>(sourceDimValues.size());
        for (Map.Entry<Long, Map<String, Object>> row : sourceDimValues.entrySet()) {
            List<Integer> matches = new ArrayList<>(1);
            for (int i = 0; i < sources.size(); i++) {
                Map<String, Object> source = sources.get(i);
                // Both sides go through text, so null and missing keys equal "" and values compare
                // by trimmed toString, e.g. input 1001L matches JSON "1001 ". With no source
                // dimensions, allMatch is true for every entry row.
                if (sourceDims.stream().allMatch(dim -> Objects.equals(text(row.getValue().get(dim)), text(source.get(dim))))) {
                    matches.add(i);
                }
            }
            // Zero matches and several matches both fail the row, each with its own message, and
            // no target values are set.
            if (matches.size() != 1) {
                String msg = matches.isEmpty()
                        ? ResManager.loadKDString("映射关系中没有源维度值对应的记录", "PAMappingRelationShipDataHelper_0", "fi-pa-business")
                        : ResManager.loadKDString("映射关系中源维度值对应多条记录", "PAMappingRelationShipDataHelper_1", "fi-pa-business");
                results.add(new PAMappingDimensionQResultDTO(row.getKey(), false, msg));
                continue;
            }
            Map<String, Object> targetValues = new HashMap<>();
            for (Map.Entry<String, Object> target : targets.get(matches.get(0)).entrySet()) {
                String value = text(target.getValue());
                boolean longType = targetTypes.get(target.getKey()) == DataType.LongType;
                // A LongType target with JSON "2002" becomes 2002L. A blank value, or a target
                // number with no type in targetTypes, keeps the parsed JSON value. Non-numeric
                // text on a LongType target throws NumberFormatException, which is not caught.
                targetValues.put(target.getKey(), longType && StringUtils.isNotBlank(value) ? Long.valueOf(value) : target.getValue());
            }
            PAMappingDimensionQResultDTO dto = new PAMappingDimensionQResultDTO(row.getKey(), true, null);
            dto.setTargetDimensionDataMap(targetValues);
            results.add(dto);
        }
        return results;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString().trim();
    }
}
