/*
 * Calls ExecuteEngineService.work directly for adjust and write-off logs and checks what it
 * persisted: the execution log's status and remark (2 on success, 3 on failure in these
 * expectations), the per-document adjust logs and links, the detail rows written under the log,
 * and model row amounts. log builds the request and is shared with TaskExecuteEngineServiceTest;
 * work turns a KDBizException into its message so a test can assert both the message and the
 * failed log row it left. Each test reloads the model and execute data, so only runs within one
 * test see each other's results.
 */
package kd.fi.pa.engine.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Loader;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.helper.DLockHelper;

public class ExecuteEngineServiceTest {

    @Before
    public void setUp() {
        Loader.clear();
        Loader.load("fixtures/model.json");
        Loader.load("fixtures/execute.json");
    }

    /**
     * Every log targets model 1 from period 201; writeOffType '\0' is passed for non-write-off
     * modes, and the ids become the business id list, empty when none are given.
     */
    static ExecutionLogDTO log(Long org, ExecutionModeEnum mode, char writeOffType, Long writeOffLogId, Long... businessIds) {
        ExecutionLogDTO dto = new ExecutionLogDTO();
        dto.setAnalysisModel(1L);
        dto.setOrgField(org);
        dto.setStartPeriod(201L);
        dto.setExecutionMode(mode);
        dto.setWriteOffType(writeOffType);
        dto.setWriteOffLogId(writeOffLogId);
        dto.setBusinessIdList(Arrays.asList(businessIds));
        return dto;
    }

    /** Runs the log; the thrown message, or null. */
    private static String work(ExecutionLogDTO dto) {
        try {
            // Only KDBizException is caught, so any other exception still fails the test;
            // dto.getId() is read afterwards, so the run is expected to give the DTO its log id.
            new ExecuteEngineService().work(dto);
            return null;
        } catch (KDBizException e) {
            return e.getMessage();
        }
    }

    private static DynamicObject logRow(ExecutionLogDTO dto) {
        return BusinessDataServiceHelper.loadSingle(dto.getId(), "pa_executionlog");
    }

    /** amount/qty of a model row, as "amount/qty". */
    private static String m(long id) {
        DynamicObject row = QueryServiceHelper.queryOne("pa_demo", "amount,qty", new QFilter("id", "=", id).toArray());
        // Unlike the other formatters no trailing zeros are stripped, so the expected text depends
        // on the scale the row holds.
        return row.getBigDecimal("amount").toPlainString() + "/" + row.getBigDecimal("qty").toPlainString();
    }

    /** Detail rows by one field, in id order. */
    private static List<DynamicObject> details(String field, Object value) {
        // The "id" order argument keeps the values in id order, which the index-based get calls
        // below rely on.
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache("pa_demo_detail", null,
                new QFilter(field, "=", value).toArray(), "id").values());
    }

    @Test
    public void adjustTwoDocuments() {
        ExecutionLogDTO dto = log(101L, ExecutionModeEnum.adjust, '\0', null, 61L, 62L);
        assertNull(work(dto));
        assertEquals("2", logRow(dto).getString("status"));
        assertEquals(2, logRow(dto).getDynamicObjectCollection("adjustentry").size());
        DynamicObjectCollection adLogs = QueryServiceHelper.query("pa_adexecutionlog", "id,adjust_pk,status",
                new QFilter("execution_logpk", "=", dto.getId()).toArray());
        assertEquals(2, adLogs.size());
        assertEquals("2", adLogs.get(0).getString("status"));

        // 61 on row 1001: OFF_ADJUST -100 and ADJUST 120, under 61's adjust log, both linked from 1001
        List<DynamicObject> rows = details("execparentbillid", 1001L);
        assertEquals(2, rows.size());
        assertEquals("6 -100", rows.get(0).getString("datastatus") + " " + rows.get(0).getBigDecimal("amount").toPlainString());
        assertEquals("5 120", rows.get(1).getString("datastatus") + " " + rows.get(1).getBigDecimal("amount").toPlainString());
        // Query order is not fixed, so the adjust log of document 61 is picked by its adjust_pk.
        long adLog61 = adLogs.get(0).getLong("adjust_pk") == 61L ? adLogs.get(0).getLong("id") : adLogs.get(1).getLong("id");
        assertEquals(adLog61, rows.get(1).getLong("subexeclogid"));
        assertEquals(adLog61, rows.get(0).getLong("subexeclogid"));
        assertEquals(4, details("execlogid", dto.getId()).size());
        assertEquals(2, QueryServiceHelper.query("pa_adexecdetail", "target_pk", new QFilter("source_pk", "=", 1001L)
                .and("adexecution_logpk", "=", adLog61).toArray()).size());
        // Worked: 100/10 reversed by -100/-10 and replaced by 120/12 leaves model row 1001 at
        // 120/12.
        assertEquals("120/12", m(1001L));

        // 62 moves row 1002 to account 302: a new model row takes it
        assertEquals("0/0", m(1002L));
        // Index 1 is the second detail by id, the re-posted half that carries the new account 302.
        DynamicObject moved = details("execparentbillid", 1002L).get(1);
        assertEquals(302L, moved.getLong("account"));
        assertEquals("200/20", m(moved.getLong("summaryid")));
    }

    @Test
    public void adjustMissingDocumentFailsTheLogAndAppliesTheOther() {
        ExecutionLogDTO dto = log(101L, ExecutionModeEnum.adjust, '\0', null, 69L, 61L);
        // Document 69 is listed first, yet its failure does not stop 61 from being applied, as the
        // 120/12 below shows.
        assertEquals("未找到对应的调整单：69", work(dto));
        assertEquals("3", logRow(dto).getString("status"));
        assertEquals("未找到对应的调整单：69", logRow(dto).getString("remark"));
        assertEquals("3", QueryServiceHelper.queryOne("pa_adexecutionlog", "status", new QFilter("adjust_pk", "=", 69L).toArray()).getString("status"));
        assertEquals("120/12", m(1001L));
    }

    @Test
    public void writeOffRuleResultsOnceOnly() {
        // log 900 ran plan 51; rule 53 wrote no sub-log under it, so none of 900's rows are 53's
        ExecutionLogDTO other = log(102L, ExecutionModeEnum.writeOff, '1', 900L, 53L);
        assertEquals("执行日志中未记录明细数据", work(other));
        // The refused attempt leaves detail 2103 unmarked, so the next write-off can still take
        // it.
        assertEquals(0L, details("id", 2103L).get(0).getLong("offstatus"));

        ExecutionLogDTO dto = log(102L, ExecutionModeEnum.writeOff, '1', 900L, 51L);
        assertNull(work(dto));
        assertEquals("2", logRow(dto).getString("status"));
        assertEquals(1L, details("id", 2103L).get(0).getLong("offstatus"));
        assertEquals(1L, details("id", 2104L).get(0).getLong("offstatus"));
        // Two rows are written under the new log, matching the two details marked with offstatus 1
        // above.
        assertEquals(2, details("execlogid", dto.getId()).size());
        assertEquals("50/5", m(1003L));
        assertEquals("0/0", m(1004L));

        // again: every row is written off already, nothing changes
        ExecutionLogDTO again = log(102L, ExecutionModeEnum.writeOff, '1', 900L, 51L);
        assertEquals("明细数据已经冲销", work(again));
        assertEquals("3", logRow(again).getString("status"));
        assertEquals("明细数据已经冲销", logRow(again).getString("remark"));
        assertEquals(0, details("execlogid", again.getId()).size());
        assertEquals("50/5", m(1003L));
        assertEquals("0/0", m(1004L));
    }

    @Test
    public void writeOffAdjustResults() {
        ExecutionLogDTO adjust = log(101L, ExecutionModeEnum.adjust, '\0', null, 61L);
        assertNull(work(adjust));
        assertEquals("120/12", m(1001L));

        // Type '2' reverses the results of the adjust log itself, whose id is passed as the
        // write-off log; 120/12 goes back to 100/10.
        ExecutionLogDTO dto = log(101L, ExecutionModeEnum.writeOff, '2', adjust.getId(), 61L);
        assertNull(work(dto));
        assertEquals("2", logRow(dto).getString("status"));
        for (DynamicObject row : details("execlogid", adjust.getId())) {
            assertEquals(1L, row.getLong("offstatus"));
        }
        assertEquals(2, details("execlogid", dto.getId()).size());
        assertEquals("100/10", m(1001L));
    }

    @Test
    public void unknownModelFailsTheLog() {
        ExecutionLogDTO dto = log(101L, ExecutionModeEnum.adjust, '\0', null, 61L);
        dto.setAnalysisModel(9L);
        assertEquals("分析模型不存在,模型id为 : 9", work(dto));
        assertEquals("3", logRow(dto).getString("status"));
    }

    @Test
    public void heldLocksRefuseTheRun() {
        // Two locks are tried in turn, the detail-entity lock and the lock keyed by model 1, org
        // 101 and period 201, and each yields its own remark.
        String[] keys = {DLockHelper.getKey("pa_demo_detail"), DLockHelper.getKey(1L, 101L, 201L)};
        String[] remarks = {"model query data", "TryLock Failure"};
        for (int i = 0; i < keys.length; i++) {
            ExecutionLogDTO dto = log(101L, ExecutionModeEnum.adjust, '\0', null, 61L);
            // try-with-resources releases the held lock after each run, so the second pass sees
            // only the second key held.
            try (DLock held = DLock.create(keys[i], "another run")) {
                held.tryLock(0);
                work(dto);
            }
            assertEquals("3", logRow(dto).getString("status"));
            assertEquals(remarks[i], logRow(dto).getString("remark"));
        }
        // Neither refused run applied document 61, so 1001 keeps its loaded 100/10.
        assertEquals("100/10", m(1001L));
    }
}
