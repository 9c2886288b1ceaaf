package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.dto.ModelTableSummaryDetailMappingDTO;

/**
 * 模型数据表与明细表的关联查询
 */
public class PATableDataHelper {

    private static final String ALGO_KEY = PATableDataHelper.class.getName();

    private PATableDataHelper() {
    }

    /**
     * The distinct model row ids (summaryid) of the given detail rows; ids that are no detail row,
     * and details not yet summarised, add nothing.
     */
    public static List<Long> querySummaryIdByDetails(String detailEntityNumber, Long[] detailIds) {
        List<Long> summaryIds = new ArrayList<>();
        for (DynamicObject dy : QueryServiceHelper.query(detailEntityNumber, "summaryid",
                new QFilter("id", "in", detailIds).and(new QFilter("summaryid", "!=", 0L)).toArray())) {
            if (!summaryIds.contains(dy.getLong("summaryid"))) {
                summaryIds.add(dy.getLong("summaryid"));
            }
        }
        return summaryIds;
    }

    /**
     * One mapping per model row that has details, its detail ids ordered by creation (createstamp,
     * then id): oldest first when asc, else newest first.
     */
    public static List<ModelTableSummaryDetailMappingDTO> queryModelTableSummaryDetailMappings(String detailEntityNumber,
            boolean asc, Long[] summaryIds) {
        String order = asc ? " asc" : " desc";
        Map<Long, List<Long>> detailIdMap = new LinkedHashMap<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, detailEntityNumber, "id,summaryid",
                new QFilter("summaryid", "in", summaryIds).toArray(), "createstamp" + order + ",id" + order)) {
            for (Row row : dataSet) {
                detailIdMap.computeIfAbsent(row.getLong("summaryid"), k -> new ArrayList<>()).add(row.getLong("id"));
            }
        }
        List<ModelTableSummaryDetailMappingDTO> mappings = new ArrayList<>(detailIdMap.size());
        for (List<Long> detailIds : detailIdMap.values()) {
            mappings.add(new ModelTableSummaryDetailMappingDTO(detailIds));
        }
        return mappings;
    }
}
