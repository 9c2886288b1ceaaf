/*
 * Writes three kinds of log records: execution logs, rule execution logs and adjustment execution
 * logs. All three follow one pattern. A gen…Id method draws ids for a batch of DTOs, and a create…
 * method copies each DTO, id included, into a new DynamicObject of its entity and saves the batch
 * in one call through save. Because create… copies dto.getId() into the record, ids are generated
 * first. Later, update… overloads reload a record by id and change its status, times, remark or
 * message through updateStatus. Execution logs also gain result and adjustment entry rows
 * afterwards, and their stored org, period and dates are read back as a run's condition.
 */
package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.AdExecutionLogDTO;
import kd.fi.pa.dto.BusinessExecutionParamDTO;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.dto.ExecutionLogEntryDTO;
import kd.fi.pa.dto.ExecutionResultAdjustEntryDTO;
import kd.fi.pa.dto.RuleExecutionLogDTO;

/**
 * 执行日志、规则执行日志、调整执行日志的保存与状态更新。
 * Creation returns the saved pks, or null when saving fails. Status updates save on whatever
 * connection the caller runs on; callers run them outside any transaction (or under
 * TX.notSupported), so they commit at once.
 */
public class PALogHelper {

    private static final Log logger = LogFactory.getLog(PALogHelper.class);

    /**
     * Entity number of the execution log, also passed to DB.genLongIds as the id key, as are the
     * other two entity numbers below.
     */
    private static final String EXECUTION_LOG = "pa_executionlog";

    private static final String RULE_EXECUTION_LOG = "pa_ruleexeclog";

    private static final String ADJUST_EXECUTION_LOG = "pa_adexecutionlog";

    /**
     * Static helper only, so it is never instantiated.
     */
    private PALogHelper() {
    }

    // region 执行日志

    public static void genExecutionLogId(Collection<ExecutionLogDTO> logs) {
        // Draws one id per log in a single call and hands them out in the collection's iteration
        // order.
        long[] ids = DB.genLongIds(EXECUTION_LOG, logs.size());
        int i = 0;
        for (ExecutionLogDTO log : logs) {
            log.setId(ids[i++]);
        }
    }

    /**
     * Builds one pa_executionlog object per DTO, using the id the DTO already holds, and saves
     * them together. The pks come back in the collection's order, or null if the save threw.
     */
    public static Object[] createExecutionLog(Collection<ExecutionLogDTO> logs) {
        // One timestamp for the whole batch, so every log saved in this call gets the same
        // createtime.
        Date now = new Date();
        List<DynamicObject> objects = new ArrayList<>(logs.size());
        for (ExecutionLogDTO dto : logs) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(EXECUTION_LOG);
            log.set("id", dto.getId());
            log.set("analysismodel", dto.getAnalysisModel());
            log.set("org", dto.getOrgField());
            log.set("startperiod", dto.getStartPeriod());
            // A null execution mode is stored as an empty string, otherwise as the enum constant's
            // name.
            log.set("executionmode", dto.getExecutionMode() == null ? "" : dto.getExecutionMode().name());
            // '\0' (unset) is kept as blank
            log.set("writeofftype", dto.getWriteOffType() == 0 ? "" : String.valueOf(dto.getWriteOffType()));
            log.set("writeofflog", dto.getWriteOffLogId());
            // Every new execution log starts as NEW whatever the DTO holds. Later transitions go
            // through updateExecuteLogStatus.
            log.set("status", PASyncLogStatusEnum.NEW.getCodeString());
            log.set("createtime", now);
            objects.add(log);
        }
        return save(objects, EXECUTION_LOG);
    }

    /**
     * 执行条件：org 无组织时为 0L；period 无期间时为 null，此时按 startdate/enddate 区间执行。
     */
    public static BusinessExecutionParamDTO getExecutionLogCondition(Long logId) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, EXECUTION_LOG);
        // Only the period is converted. Org goes through as the stored long, while a 0 period
        // becomes null, e.g. startperiod 0 yields (org, null, startdate, enddate).
        long period = log.getLong("startperiod");
        return new BusinessExecutionParamDTO(log.getLong("org"), period == 0L ? null : period,
                log.getDate("startdate"), log.getDate("enddate"));
    }

    /**
     * Status only. Times, remark and message stay as stored, though SUCCESS or FAILURE still
     * stamps endtime.
     */
    public static void updateExecuteLogStatus(Long logId, String status) {
        updateStatus(EXECUTION_LOG, logId, status, null, null, null);
    }

    /**
     * Status plus a start time in epoch millis, written to both executetime and detailtime.
     */
    public static void updateExecuteLogStatus(Long logId, String status, long timeMillis) {
        updateStatus(EXECUTION_LOG, logId, status, timeMillis, null, null);
    }

    /**
     * Status with remark and message. A null remark or message leaves that field unchanged.
     */
    public static void updateExecuteLogStatus(Long logId, String status, String remark, String message) {
        updateStatus(EXECUTION_LOG, logId, status, null, remark, message);
    }

    /**
     * 执行结果分录：每条执行规则一行，无规则时一行，均记录本次结果。
     */
    public static void createResultEntry(ExecutionLogDTO dto, boolean success) {
        // Reloads the log and appends rows to its existing resultentry collection, so each call
        // adds rows rather than replacing earlier ones.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(dto.getId(), EXECUTION_LOG);
        // The substituted blank entry carries whatever rule type and ids a fresh
        // ExecutionLogEntryDTO holds.
        List<ExecutionLogEntryDTO> entries = dto.getEntry() == null || dto.getEntry().isEmpty()
                ? Collections.singletonList(new ExecutionLogEntryDTO()) : dto.getEntry();
        for (ExecutionLogEntryDTO entry : entries) {
            DynamicObject row = log.getDynamicObjectCollection("resultentry").addNew();
            row.set("rule_type", entry.getRuleType());
            row.set("rule_pk", entry.getRuleId());
            row.set("businessrule_pk", entry.getBelongBusinessRuleId());
            // The same success flag goes on every row added in this call.
            row.set("result", success);
        }
        // Saved directly rather than through save, so a failure here throws instead of returning
        // null.
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * 调整结果分录：每张调整单一行。
     */
    public static void createResultAdjustEntry(Long logId, List<ExecutionResultAdjustEntryDTO> entries) {
        // Same reload-and-append pattern as createResultEntry. An empty list adds no rows but the
        // log is still saved, and a null list throws NullPointerException in the loop.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, EXECUTION_LOG);
        for (ExecutionResultAdjustEntryDTO entry : entries) {
            log.getDynamicObjectCollection("adjustentry").addNew().set("adjust_pk", entry.getBusinessId());
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    // endregion

    // region 规则执行日志

    public static void genExecutionRuleLogId(List<RuleExecutionLogDTO> logs) {
        // Assigns by index, so each log's position in the list decides which id it gets.
        long[] ids = DB.genLongIds(RULE_EXECUTION_LOG, logs.size());
        for (int i = 0; i < ids.length; i++) {
            logs.get(i).setId(ids[i]);
        }
    }

    /**
     * Unlike execution logs, status, executetime and detailtime come from each DTO. A null status
     * throws NullPointerException at getCodeString, before save is reached, so its catch does not
     * apply.
     */
    public static Object[] createRuleExecutionLog(List<RuleExecutionLogDTO> logs) {
        List<DynamicObject> objects = new ArrayList<>(logs.size());
        for (RuleExecutionLogDTO dto : logs) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(RULE_EXECUTION_LOG);
            log.set("id", dto.getId());
            // Links the rule log to its parent execution log by pk.
            log.set("execution_logpk", dto.getExecuteLogId());
            log.set("rule_type", dto.getRuleType());
            log.set("rule_pk", dto.getRuleId());
            log.set("businessrule_pk", dto.getBusinessRuleId());
            log.set("status", dto.getStatus().getCodeString());
            log.set("executetime", dto.getExecuteTime());
            log.set("detailtime", dto.getDetailTime());
            objects.add(log);
        }
        return save(objects, RULE_EXECUTION_LOG);
    }

    public static void updateExecuteRuleLogStatus(Long ruleLogId, String status) {
        updateStatus(RULE_EXECUTION_LOG, ruleLogId, status, null, null, null);
    }

    public static void updateExecuteRuleLogStatus(Long ruleLogId, String status, long timeMillis) {
        updateStatus(RULE_EXECUTION_LOG, ruleLogId, status, timeMillis, null, null);
    }

    // endregion

    // region 调整执行日志

    public static void genExecutionAdjustLogId(List<AdExecutionLogDTO> logs) {
        // Same index-based id assignment as genExecutionRuleLogId, for pa_adexecutionlog.
        long[] ids = DB.genLongIds(ADJUST_EXECUTION_LOG, logs.size());
        for (int i = 0; i < ids.length; i++) {
            logs.get(i).setId(ids[i]);
        }
    }

    /**
     * Copies status, remark, message and both times from each DTO. As with rule logs, a null
     * status throws before save and outside its catch.
     */
    public static Object[] createAdjustExecutionLog(List<AdExecutionLogDTO> logs) {
        List<DynamicObject> objects = new ArrayList<>(logs.size());
        for (AdExecutionLogDTO dto : logs) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ADJUST_EXECUTION_LOG);
            log.set("id", dto.getId());
            log.set("execution_logpk", dto.getExecuteLogId());
            log.set("adjust_pk", dto.getAdjustPk());
            log.set("status", dto.getStatus().getCodeString());
            log.set("remark", dto.getRemark());
            log.set("message", dto.getMessage());
            log.set("executetime", dto.getExecuteTime());
            log.set("detailtime", dto.getDetailTime());
            objects.add(log);
        }
        return save(objects, ADJUST_EXECUTION_LOG);
    }

    /**
     * Wraps one DTO so the same save path applies. The result is a one-element pk array, or null
     * on failure.
     */
    public static Object[] createAdExecutionSingleLog(AdExecutionLogDTO log) {
        return createAdjustExecutionLog(Collections.singletonList(log));
    }

    public static void updateExecuteAdjustLogStatus(Long adjustLogId, String status) {
        updateStatus(ADJUST_EXECUTION_LOG, adjustLogId, status, null, null, null);
    }

    public static void updateExecuteAdjustLogStatus(Long adjustLogId, String status, long timeMillis) {
        updateStatus(ADJUST_EXECUTION_LOG, adjustLogId, status, timeMillis, null, null);
    }

    // endregion

    private static Object[] save(List<DynamicObject> objects, String entity) {
        // Any exception while saving is caught below, so callers get null instead of an error and
        // must check for it.
        try {
            DynamicObject[] array = objects.toArray(new DynamicObject[0]);
            SaveServiceHelper.save(array);
            // pks[i] belongs to objects.get(i), so results follow the input order. Each pk is read
            // after the save from the same objects.
            Object[] pks = new Object[array.length];
            for (int i = 0; i < array.length; i++) {
                pks[i] = array[i].getPkValue();
            }
            return pks;
        } catch (Exception e) {
            // The entity number in the message shows which of the three log kinds failed.
            logger.error(String.format("[FI-PA]create %s failure", entity), e);
            return null;
        }
    }

    /**
     * A start time (timeMillis) sets executetime/detailtime; SUCCESS and FAILURE set endtime;
     * remark and message are written only when given.
     */
    private static void updateStatus(String entity, Long id, String status, Long timeMillis, String remark, String message) {
        // Serves all three log entities, which share the status, time, remark and message fields
        // written below.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(id, entity);
        // A missing record is only logged. The status change is dropped and no exception reaches
        // the caller.
        if (log == null) {
            logger.error(String.format("[FI-PA]%s %s not found, status %s not saved", entity, id, status));
            return;
        }
        log.set("status", status);
        if (timeMillis != null) {
            // For a timeMillis t, executetime becomes new Date(t) and detailtime stores t itself
            // as a number.
            log.set("executetime", new Date(timeMillis));
            log.set("detailtime", timeMillis);
        }
        // endtime is stamped on every call with a final status, so a repeated SUCCESS or FAILURE
        // update moves it to the latest call. Other statuses leave it untouched.
        if (PASyncLogStatusEnum.SUCCESS.getCodeString().equals(status) || PASyncLogStatusEnum.FAILURE.getCodeString().equals(status)) {
            log.set("endtime", new Date());
        }
        // Only null skips the write. An empty string overwrites the stored remark, and the same
        // holds for message below.
        if (remark != null) {
            log.set("remark", remark);
        }
        if (message != null) {
            log.set("message", message);
        }
        // Saved on its own, outside save, so errors here propagate to the caller.
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
