/*
 * Groups detail rows by their dimension values and adds each group's measures into one summary row
 * for that group. The summary row is loaded if present, or created with zero measures and system
 * defaults. Details are then marked used, flagged as detail rows, and linked to the summary row's
 * id. Summary rows are saved first, then the details.
 */
package kd.fi.pa.handle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.helper.PAExecutorHelper;

/**
 * 汇总处理: the synchronous counterpart of SummaryAlgoXService. New detail rows are folded into the
 * model row (M) with the same dimension values, which is created when missing, and are then marked
 * used and linked to it through summaryid.
 */
public class IDataSummaryHandler {

    private static final Log logger = LogFactory.getLog(IDataSummaryHandler.class);

    /**
     * The handler keeps no state, so a single shared instance is enough.
     */
    private static final IDataSummaryHandler INSTANCE = new IDataSummaryHandler();

    private IDataSummaryHandler() {
    }

    public static IDataSummaryHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Adds every model measure of the details (null as zero) to the matching M row and saves the M
     * rows and the details (inserted when new).
     */
    public void summary(List<DynamicObject> details, Long analysisModelId) {
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        String entityNumber = PACommonConstans.buildEntityName(analysisModel.getString("tablenumber"));
        // Dimension order here sets the order of each group key and of the equality filters built
        // from it.
        List<String> dimensions = analysisModel.getDynamicObjectCollection("dimension_entry").stream()
                .map(dy -> dy.getDynamicObject("dimension").getString("number")).collect(Collectors.toList());
        List<String> measures = PAExecutorHelper.getMeasureListByModel(analysisModel);

        // 按维度值分组
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject detail : details) {
            List<Object> key = new ArrayList<>(dimensions.size());
            for (String dimension : dimensions) {
                key.add(PAExecutorHelper.processTypeConvert(dimension, detail, detail.get(dimension)));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(detail);
        }

        // One timestamp is shared by every summary row created in this call.
        Date now = new Date();
        List<DynamicObject> summaries = new ArrayList<>(groups.size());
        for (Map.Entry<List<Object>, List<DynamicObject>> group : groups.entrySet()) {
            List<Object> key = group.getKey();
            DynamicObject first = group.getValue().get(0);
            List<QFilter> filters = new ArrayList<>(dimensions.size());
            for (int i = 0; i < dimensions.size(); i++) {
                filters.add(new QFilter(dimensions.get(i), "=", key.get(i)));
            }
            // One equality filter per dimension; when several summary rows match, only the first
            // is used.
            DynamicObject[] found = BusinessDataServiceHelper.load(entityNumber,
                    PAExecutorHelper.getPropByEntity(entityNumber), filters.toArray(new QFilter[0]));
            DynamicObject summary;
            if (found.length > 0) {
                summary = found[0];
            } else {
                // 新增汇总数据
                summary = BusinessDataServiceHelper.newDynamicObject(entityNumber);
                // A new summary row gets a fresh id, the group's dimension values, and zero
                // measures before the details are added.
                summary.set("id", DB.genLongId(entityNumber));
                for (int i = 0; i < dimensions.size(); i++) {
                    summary.set(dimensions.get(i), key.get(i));
                }
                for (String measure : measures) {
                    summary.set(measure, BigDecimal.ZERO);
                }
                summary.set("collectstatus", PACollectStatusEnum.COLLECT.getLongCode());
                summary.set("datastatus", DataStatusEnum.SOURCE.getLongCode());
                summary.set("operationstatus", OperationStatusEnum.UNUSED.getLongCode());
                // situationtype and del come from the group's first detail, so details in one
                // group are expected to agree on them.
                summary.set("situationtype", first.get("situationtype"));
                summary.set("del", first.get("del"));
                summary.set("createtime", now);
            }
            for (DynamicObject detail : group.getValue()) {
                for (String measure : measures) {
                    // Example: a summary amount of 100 plus details of 30 and null gives 130.
                    summary.set(measure, add(summary.getBigDecimal(measure), detail.getBigDecimal(measure)));
                }
                // The link uses the summary's primary key, whether it was loaded or newly
                // generated.
                detail.set("summaryid", summary.getPkValue());
                detail.set("operationstatus", OperationStatusEnum.USED.getLongCode());
                detail.set("collectstatus", PACollectStatusEnum.DETAIL.getLongCode());
                detail.set("sourceformid", " ");
            }
            summaries.add(summary);
        }
        // Summaries are saved before details, so each detail's summaryid points at a row already
        // written.
        SaveServiceHelper.save(summaries.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        logger.info(String.format("[FI-PA]IDataSummaryHandler summary details:%s, summaries:%s", details.size(), summaries.size()));
    }

    private static BigDecimal add(BigDecimal a, BigDecimal b) {
        // Either operand may be null; null counts as zero, so the result is never null.
        return (a == null ? BigDecimal.ZERO : a).add(b == null ? BigDecimal.ZERO : b);
    }
}
