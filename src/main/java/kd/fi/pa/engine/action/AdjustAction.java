/*
 * Turns one adjustment document into paired detail records and saves them in one go. execute
 * checks that the model exists and resolves the two log ids. It then groups the document's entries
 * by model row, loads those rows in a single query and stops if any row is missing. Next it builds
 * the records and their link rows in memory, consuming one block of pre-generated ids two at a
 * time. Last, it saves both lists and runs the summary inside one transaction; newDetail and
 * convert shape the records, and fail reports and aborts.
 */
package kd.fi.pa.engine.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.engine.model.AdjustRule;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;
import kd.fi.pa.handle.IDataSummaryHandler;
import kd.fi.pa.helper.PAExecutorHelper;

/**
 * Data adjustment: for each model row the adjustment document changes, it writes an OFF_ADJUST
 * record (the row with negated measures) and an ADJUST record (the row with the new values) to the
 * detail entity, both pointing back to the row (execparentbillid) and to the adjust execution log
 * (subexeclogid), links the row to both records in pa_adexecdetail, then summarises them.
 */
public class AdjustAction implements IPaAction {

    private static final Log logger = LogFactory.getLog(AdjustAction.class);

    @Override
    public void execute(IRule rule, ExecutorLog log) {
        logger.info(String.format("[FI-PA]AdjustAction Execute start. rule:%s", rule));
        // The rule must be an AdjustRule; any other IRule throws ClassCastException here before
        // anything is logged on the executor log.
        AdjustRule adjustRule = (AdjustRule) rule;
        DynamicObject analysisModel = adjustRule.getAnalysisModel();
        if (analysisModel == null) {
            // fail always throws, so the code below can rely on a non-null model and, with it, a
            // loaded adjustment entry collection.
            fail(log, String.format(ResManager.loadKDString("未找到对应的调整单：%s", "AdjustAction_0", "fi-pa-business"), adjustRule.getId()));
        }
        // PaExecutor sets the execution log and the adjust log; PABusinessSimpleAdjustTask sets only
        // the adjust log, as logId, and the execution log is read from it.
        Long adjustLogId = log.getRuleExecutionLogId() != null ? log.getRuleExecutionLogId() : log.getLogId();
        // Worked cases: ruleExecutionLogId 7 with logId 3 gives adjustLogId 7 and execLogId 3;
        // ruleExecutionLogId null with logId 5 gives adjustLogId 5, and execLogId is read from
        // execution_logpk of pa_adexecutionlog row 5.
        Long execLogId = log.getRuleExecutionLogId() != null ? log.getLogId()
                : BusinessDataServiceHelper.loadSingle(adjustLogId, "pa_adexecutionlog").getLong("execution_logpk");

        String tableNumber = analysisModel.getString("tablenumber");
        String entityNumber = PACommonConstans.buildEntityName(tableNumber);
        String detailEntityNumber = PACommonConstans.buildDetailEntityName(tableNumber);
        // These fields are both the query's select list and the set copied into each record; rows
        // are keyed by their id field below, so lookups depend on the list selecting id.
        List<String> fieldList = ModelUtil.getModelFieldList(analysisModel);
        // 调整单分录按模型数据行归并: 行id -> (字段 -> 新值)
        Map<Long, Map<String, String>> newValues = new LinkedHashMap<>();
        // Entries for the same row merge into one map, and a repeated field for that row keeps the
        // last newvalue; for example (10,a,1),(10,b,2),(11,a,3) gives {10:{a:1,b:2},11:{a:3}}.
        // Insertion order follows the document and fixes the order in which ids are handed out.
        for (DynamicObject entry : adjustRule.getAdjustEntry()) {
            newValues.computeIfAbsent(entry.getLong("source_pk"), k -> new LinkedHashMap<>())
                    .put(entry.getString("fieldnumber"), entry.getString("newvalue"));
        }
        Map<Long, DynamicObject> sources = new HashMap<>(newValues.size());
        // One query covers every row the document touches; rows not found are simply absent from
        // sources.
        for (DynamicObject dy : QueryServiceHelper.query(entityNumber, String.join(",", fieldList),
                new QFilter[] {new QFilter("id", "in", newValues.keySet())})) {
            sources.put(dy.getLong("id"), dy);
        }
        // Every row must exist before anything is built, so the first missing row aborts the whole
        // document with nothing written.
        for (Long sourceId : newValues.keySet()) {
            if (!sources.containsKey(sourceId)) {
                fail(log, String.format(ResManager.loadKDString("调整单%1$s的模型数据不存在：%2$s", "AdjustAction_1", "fi-pa-business"),
                        adjustRule.getId(), sourceId));
            }
        }

        List<String> measureList = PAExecutorHelper.getMeasureListByModel(analysisModel);
        List<DynamicObject> details = new ArrayList<>(newValues.size() * 2);
        List<DynamicObject> links = new ArrayList<>(newValues.size() * 2);
        // Row k in iteration order takes ids[2k] for its write-off record and ids[2k+1] for its
        // adjust record, which is why i advances twice per row.
        long[] ids = DB.genLongIds(detailEntityNumber, newValues.size() * 2);
        Date now = new Date();
        int i = 0;
        for (Map.Entry<Long, Map<String, String>> entry : newValues.entrySet()) {
            DynamicObject source = sources.get(entry.getKey());
            // 调整冲销数据: 原数据取反
            DynamicObject writeOffDy = newDetail(detailEntityNumber, fieldList, source, ids[i++], DataStatusEnum.OFF_ADJUST, now, execLogId, adjustLogId);
            // Only the model's measures are negated, and a null measure becomes zero. Example: a
            // measure of 100 changed to 120 gives 100 + (-100) + 120 = 120 over the original,
            // write-off and adjust records.
            for (String measureName : measureList) {
                BigDecimal amount = source.getBigDecimal(measureName);
                writeOffDy.set(measureName, amount == null ? BigDecimal.ZERO : amount.negate());
            }
            // 调整数据: 原数据换上新值
            DynamicObject adjustDy = newDetail(detailEntityNumber, fieldList, source, ids[i++], DataStatusEnum.ADJUST, now, execLogId, adjustLogId);
            // Only fields named in the document change; every other field keeps the value
            // newDetail copied. Text that convert cannot parse throws here, before the transaction
            // opens.
            for (Map.Entry<String, String> value : entry.getValue().entrySet()) {
                adjustDy.set(value.getKey(), convert(detailEntityNumber, value.getKey(), value.getValue()));
            }
            // Each row yields two link rows, one per record, both with the model row as source_pk;
            // link ids are drawn one at a time.
            for (DynamicObject detail : new DynamicObject[] {writeOffDy, adjustDy}) {
                details.add(detail);
                DynamicObject link = BusinessDataServiceHelper.newDynamicObject("pa_adexecdetail");
                link.set("id", DB.genLongId("pa_adexecdetail"));
                link.set("adexecution_logpk", adjustLogId);
                link.set("source_pk", entry.getKey());
                // This is the pre-generated id that newDetail set on the record.
                link.set("target_pk", detail.getPkValue());
                links.add(link);
            }
        }
        // One document is applied whole or not at all.
        try (TXHandle h = TX.required("AdjustAction")) {
            try {
                SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
                // The summary receives the in-memory detail records just saved, together with the
                // model's id.
                IDataSummaryHandler.getInstance().summary(details, analysisModel.getLong("id"));
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
        logger.info("[FI-PA]AdjustAction Execute end");
    }

    /**
     * A detail record copying the model row (id aside) with the given status and log ids.
     */
    private DynamicObject newDetail(String detailEntityNumber, List<String> fieldList, DynamicObject source, long id,
            DataStatusEnum status, Date now, Long execLogId, Long adjustLogId) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(detailEntityNumber);
        for (String fieldNumber : fieldList) {
            // The row's own id is not copied; the record takes its pre-generated id, and the row's
            // id goes to execparentbillid instead.
            if (!"id".equals(fieldNumber)) {
                detail.set(fieldNumber, source.get(fieldNumber));
            }
        }
        detail.set("id", id);
        detail.set("datastatus", status.getLongCode());
        detail.set("collectstatus", PACollectStatusEnum.DETAIL.getLongCode());
        detail.set("operationstatus", OperationStatusEnum.UNUSED.getIntCode());
        detail.set("createtime", now);
        // Both records of a document share the same now, so createtime and createstamp, its
        // milliseconds, match across the whole batch.
        detail.set("createstamp", now.getTime());
        detail.set("execlogid", execLogId);
        detail.set("subexeclogid", adjustLogId);
        detail.set("execparentbillid", source.getLong("id"));
        return detail;
    }

    /**
     * The document holds values as text; measures become decimals and numeric keys longs.
     */
    private Object convert(String detailEntityNumber, String fieldNumber, String value) {
        // Example: a BigDecimalType field "12.50" becomes BigDecimal 12.50, a LongType field "42"
        // becomes 42L, and any other type keeps the text. Empty or non-numeric text for a numeric
        // field throws NumberFormatException.
        DataType type = ModelUtil.getDataType(detailEntityNumber, fieldNumber);
        if (type == DataType.BigDecimalType) {
            return new BigDecimal(value);
        }
        return type == DataType.LongType ? (Object) Long.valueOf(value) : value;
    }

    /**
     * Puts the same text into both the remark and the prompt message, logs it, then throws a
     * BUSINESS exception; callers rely on it never returning.
     */
    private void fail(ExecutorLog log, String msg) {
        log.setRemarkInfo(msg);
        log.setLevitationMessage(msg);
        logger.error("[FI-PA]AdjustAction " + msg);
        throw new PABusinessException(PABusinessErrorCodeBox.BUSINESS, msg);
    }
}
