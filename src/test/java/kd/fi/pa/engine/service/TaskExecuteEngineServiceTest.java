/*
 * Drives TaskExecuteEngineService, which runs logs in the background: each test loads fixture
 * data, submits one or more logs, and work polls pa_executionlog until every log has ended; the
 * test then checks the log and rule-log statuses, the detail rows written under the log, the model
 * rows and, where it matters, that nothing is left pending. Execute logs come from execute, which
 * encodes each rule as a type letter plus id; adjust and write-off logs reuse
 * ExecuteEngineServiceTest.log. details sorts its lines and models orders rows by id, so the
 * expected strings do not depend on the order rows were written in.
 */
package kd.fi.pa.engine.service;

import static kd.fi.pa.engine.service.ExecuteEngineServiceTest.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Loader;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.dto.ExecutionLogEntryDTO;
import kd.fi.pa.engine.task.BusinessTaskResult;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.helper.DLockHelper;

public class TaskExecuteEngineServiceTest {

    @Test
    public void derivationMappingTable() {
        load("derivation.json");
        ExecutionLogDTO dto = execute(1L, "A41");
        work(dto);
        assertEquals("2 A41=2", status(dto) + " " + ruleLogs(dto));
        // 6001 -> C01, 6601 -> C02: every row the mapping matches gets a pair, 1002 moves to 1003
        assertEquals("[1 301/401 100/10 <- 1001, 1 302/402 30/3 <- 1003, 1 302/402 50/5 <- 1002,"
                + " 2 301/401 -100/-10 <- 1001, 2 302/401 -50/-5 <- 1002, 2 302/402 -30/-3 <- 1003]", details(dto));
        // Worked: 1003 on 302/402 is reversed and re-posted to the same place, netting 30 - 30 +
        // 30, and 1002's 50 moves in, giving 80/8.
        assertEquals("{1001=301/401 100/10, 1002=302/401 0/0, 1003=302/402 80/8, 1004=302/401 70/7}", models("pa_demo"));
        assertEquals(0, unfinished());
    }

    @Test
    public void derivationMappingRelationship() {
        load("derivation.json");
        ExecutionLogDTO dto = execute(1L, "A42");
        work(dto);
        assertEquals("2 A42=2", status(dto) + " " + ruleLogs(dto));
        assertEquals("[1 301/402 100/10 <- 1001, 1 302/402 30/3 <- 1003, 1 302/402 50/5 <- 1002,"
                + " 2 301/401 -100/-10 <- 1001, 2 302/401 -50/-5 <- 1002, 2 302/402 -30/-3 <- 1003]", details(dto));
        // Unlike A41, which re-posts 1001 to its own 301/401, A42 sends it to customer 402; with
        // no 301/402 row a new one takes 100/10.
        assertEquals("{1001=301/401 0/0, 1002=302/401 0/0, 1003=302/402 80/8, 1004=302/401 70/7, new=301/402 100/10}",
                models("pa_demo"));
        assertEquals(0, unfinished());
    }

    @Test
    public void allocationFixedRatio() {
        load("allocation.json");
        ExecutionLogDTO dto = execute(1L, "B71");
        work(dto);
        assertEquals("2 B71=2", status(dto) + " " + ruleLogs(dto));
        // senders: customer 401 of org 101; amount 60 % to 402, the rest to 403
        assertEquals("[3 301/402 60/0 <- 1001, 3 301/403 40/0 <- 1001, 3 302/402 30/0 <- 1002, 3 302/403 20/0 <- 1002,"
                + " 4 301/401 -100/0 <- 1001, 4 302/401 -50/0 <- 1002]", details(dto));
        // Worked: 60 % and 40 % of 1001's 100 give 60 and 40, and of 1002's 50 give 30 and 20;
        // 1002's 30 lands on 1003, already 302/402 with 30/3, which reads 60/3 since only the
        // amount is shared.
        assertEquals("{1001=301/401 0/10, 1002=302/401 0/5, 1003=302/402 60/3, 1004=301/401 70/7,"
                + " new=301/402 60/0; 301/403 40/0; 302/403 20/0}", models("pa_demo"));
        assertEquals(0, unfinished());
    }

    @Test
    public void allocationOfANullShareMeasure() {
        load("allocation.json");
        DynamicObject sender = BusinessDataServiceHelper.loadSingle(1001L, "pa_demo");
        sender.set("qty", null);
        // The null qty is saved before the run so the rule reads it; the share then shows as 0
        // rather than null.
        SaveServiceHelper.save(new DynamicObject[] {sender});
        ExecutionLogDTO dto = execute(1L, "B72");
        work(dto);
        assertEquals("2 B72=2", status(dto) + " " + ruleLogs(dto));
        assertEquals("[3 301/401 33.33333333/0 <- 1001, 3 301/402 33.33333333/0 <- 1001, 3 301/403 33.33333334/0 <- 1001,"
                + " 4 301/401 -100/0 <- 1001]", details(dto));
    }

    @Test
    public void validationRunsSummaryAndPeriodCalculation() {
        load("task.json");
        ExecutionLogDTO dto = execute(3L, "C91");
        work(dto);
        assertEquals("2 C91=2", status(dto) + " " + ruleLogs(dto));
        // no rule step writes detail rows; the summary sums detail 2102 (5) into 1102;
        // amountytd runs over 2024, amountqtd restarts in quarter 2
        assertEquals(1, QueryServiceHelper.query("pa_calc_detail", "id", null).size());
        DynamicObject detail = QueryServiceHelper.queryOne("pa_calc_detail", "operationstatus,summaryid",
                new QFilter("id", "=", 2102L).toArray());
        assertEquals("1 1102", detail.getLong("operationstatus") + " " + detail.getLong("summaryid"));
        // Worked: 1101's 10 and 1102's 25 give year-to-date 35 for 1102, and 1104 adds 7 to reach
        // 42, while its quarter-to-date restarts at 7.
        assertEquals("{1101=10 10 10, 1102=25 35 35, 1104=7 42 7, 1105=50 0 0}", models("pa_calc"));
    }

    @Test
    public void periodCalculationAcrossYears() {
        // 204: 2023's quarter 2 is not run, so 1194 keeps its year-to-date 7;
        // 182: 2022's periods carry no quarter, so both rows count as one quarter
        Long[] periods = {204L, 182L};
        String[] expected = {
            "{1101=10 10 10, 1102=20 30 30, 1104=7 37 7, 1105=50 0 0, 1181=1 0 0, 1182=2 0 0, 1191=3 3 3, 1194=4 7 4}",
            "{1101=10 0 0, 1102=20 0 0, 1104=7 0 0, 1105=50 0 0, 1181=1 1 1, 1182=2 3 3, 1191=3 3 3, 1194=4 7 4}"};
        for (int i = 0; i < periods.length; i++) {
            // Data is reloaded on each pass, so the second period starts from the same loaded
            // state as the first.
            load("task.json", "calc-years.json");
            ExecutionLogDTO dto = execute(3L, "C91");
            // The start period is overridden after execute, replacing its 202.
            dto.setStartPeriod(periods[i]);
            work(dto);
            assertEquals("2 C91=2", status(dto) + " " + ruleLogs(dto));
            assertEquals(expected[i], models("pa_calc"));
        }
    }

    @Test
    public void failingRuleStopsTheGroupAndRollsBack() {
        load("derivation.json", "task.json");
        ExecutionLogDTO dto = execute(1L, "A42", "B73", "A41");
        work(dto);
        // Rule logs are listed by id, here following entry order: A42 succeeded, B73 failed, and
        // A41 was never run and keeps status 0.
        assertEquals("3 A42=2 B73=3 A41=0", status(dto) + " " + ruleLogs(dto));
        assertEquals(BusinessTaskResult.getErrorMsg(), logRow(dto).getString("remark"));
        // A42's detail rows and its new model row (301/402) were pending and are gone
        assertEquals("[]", details(dto));
        assertEquals(4, QueryServiceHelper.query("pa_demo", "id", null).size());
        assertEquals(0, unfinished());
    }

    @Test
    public void adjustAndWriteOffsInOneBatch() {
        load("execute.json");
        ExecutionLogDTO adjust = log(101L, ExecutionModeEnum.adjust, '\0', null, 61L, 62L);
        ExecutionLogDTO noneLeft = log(102L, ExecutionModeEnum.writeOff, '0', null);
        ExecutionLogDTO[] dtos = {adjust, log(102L, ExecutionModeEnum.writeOff, '1', 900L, 51L),
                log(102L, ExecutionModeEnum.writeOff, '2', 910L, 60L), noneLeft, log(101L, ExecutionModeEnum.writeOff, '0', null)};
        work(dtos);
        StringBuilder statuses = new StringBuilder();
        for (ExecutionLogDTO dto : dtos) {
            statuses.append(status(dto));
        }
        // 102 has nothing left for the cumulative write-off; the next log still runs
        assertEquals("22232", statuses.toString());
        assertEquals("查询冲销数据异常：根据条件查询不到模型表数据或模型表数据未经业务处理", logRow(noneLeft).getString("remark"));
        assertEquals(2, QueryServiceHelper.query("pa_adexecutionlog", "id", new QFilter("execution_logpk", "=", adjust.getId())
                .and("status", "=", "2").toArray()).size());
        // the cumulative write-off undid 101's adjustments; 102 lost the rule's and adjustment 60's results
        assertEquals("{1001=301/401 100/10, 1002=301/402 200/20, 1003=302/401 50/5, 1004=302/402 0/0, 1005=301/401 80/8,"
                + " new=302/402 0/0}", models("pa_demo"));
        assertEquals(0, unfinished());
    }

    @Test
    public void heldModelLockRefusesTheRun() {
        load("derivation.json");
        ExecutionLogDTO dto = execute(1L, "A41");
        // work polls inside the try block, so the lock stays held until the log has ended rather
        // than only while it is submitted.
        try (DLock held = DLock.create(DLockHelper.getKey("pa_demo_detail"), "model query")) {
            held.tryLock(0);
            work(dto);
        }
        // A41=0: the rule log exists, but the rule never ran.
        assertEquals("3 A41=0", status(dto) + " " + ruleLogs(dto));
        assertEquals(BusinessTaskResult.getErrorMsg(), logRow(dto).getString("remark"));
        assertEquals("{1001=301/401 100/10, 1002=302/401 50/5, 1003=302/402 30/3, 1004=302/401 70/7}", models("pa_demo"));
    }

    private static void load(String... fixtures) {
        // Clearing first keeps data from an earlier test out; model.json always loads before the
        // named files.
        Loader.clear();
        Loader.load("fixtures/model.json");
        for (String fixture : fixtures) {
            Loader.load("fixtures/" + fixture);
        }
    }

    /** An execute log of org 101: rules as type + id ("A41"), all of business rule 50. Model 3 runs period 202. */
    private static ExecutionLogDTO execute(Long model, String... rules) {
        ExecutionLogDTO dto = log(101L, ExecutionModeEnum.execute, '\0', null);
        dto.setAnalysisModel(model);
        dto.setStartPeriod(model == 3L ? 202L : 201L);
        List<ExecutionLogEntryDTO> entries = new ArrayList<>();
        for (String rule : rules) {
            ExecutionLogEntryDTO entry = new ExecutionLogEntryDTO();
            // "A41" splits into rule type "A" and id 41; everything after the first letter must
            // parse as a long.
            entry.setRuleType(rule.substring(0, 1));
            entry.setRuleId(Long.valueOf(rule.substring(1)));
            entry.setBelongBusinessRuleId(50L);
            entries.add(entry);
        }
        dto.setEntry(entries);
        dto.setAccountMap(new HashMap<>());
        return dto;
    }

    /** Submits the logs (the Collection overload for several) and waits until every one has ended (status, then result entries). */
    private static void work(ExecutionLogDTO... dtos) {
        TaskExecuteEngineService service = new TaskExecuteEngineService();
        if (dtos.length == 1) {
            service.work(dtos[0]);
        } else {
            service.work(Arrays.asList(dtos));
        }
        // One 30-second deadline covers all the logs together, not each log.
        long deadline = System.currentTimeMillis() + 30000;
        for (ExecutionLogDTO dto : dtos) {
            // A log counts as ended only once its status is neither "0" nor "1" and its result
            // entries are non-empty; polling every 20 ms, assertTrue fails the test once the
            // deadline passes.
            while ("01".contains(status(dto)) || logRow(dto).getDynamicObjectCollection("resultentry").isEmpty()) {
                assertTrue(System.currentTimeMillis() < deadline);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Interruption is rethrown unchecked, so the test fails instead of polling on.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static DynamicObject logRow(ExecutionLogDTO dto) {
        return BusinessDataServiceHelper.loadSingle(dto.getId(), "pa_executionlog");
    }

    private static String status(ExecutionLogDTO dto) {
        return logRow(dto).getString("status");
    }

    /** "A41=2 B73=3": type, rule and status of each rule log, in entry order. */
    private static String ruleLogs(ExecutionLogDTO dto) {
        StringBuilder sb = new StringBuilder();
        // Values come back in id order, which matches entry order only if the rule logs are
        // created in that order.
        for (DynamicObject row : BusinessDataServiceHelper.loadFromCache("pa_ruleexeclog", null,
                new QFilter("execution_logpk", "=", dto.getId()).toArray(), "id").values()) {
            sb.append(sb.length() > 0 ? " " : "").append(row.getString("rule_type")).append(row.getLong("rule_pk"))
                    .append('=').append(row.getString("status"));
        }
        return sb.toString();
    }

    /** Sorted "datastatus account/customer amount/qty <- parent" of the detail rows the log wrote. */
    private static String details(ExecutionLogDTO dto) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject d : QueryServiceHelper.query("pa_demo_detail", "id,datastatus,account,customer,amount,qty,execparentbillid",
                new QFilter("execlogid", "=", dto.getId()).toArray())) {
            rows.add(d.getLong("datastatus") + " " + d.getLong("account") + "/" + d.getLong("customer") + " "
                    + num(d.getBigDecimal("amount")) + "/" + num(d.getBigDecimal("qty")) + " <- " + d.getLong("execparentbillid"));
        }
        // Natural string order groups rows by status first, so "1 ..." lines come before "2 ...",
        // then by account/customer text, e.g. "3 301/402" before "3 301/403".
        rows.sort(null);
        return rows.toString();
    }

    /** Model rows by id ("new" for rows a run created): "account/customer amount/qty", or for pa_calc "amount ytd qtd". */
    private static String models(String entity) {
        Map<Long, String> rows = new TreeMap<>();
        List<String> created = new ArrayList<>();
        boolean calc = "pa_calc".equals(entity);
        String fields = calc ? "id,amount,amountytd,amountqtd" : "id,account,customer,amount,qty";
        for (DynamicObject m : QueryServiceHelper.query(entity, fields, null)) {
            String row = calc
                    ? num(m.getBigDecimal("amount")) + " " + num(m.getBigDecimal("amountytd")) + " " + num(m.getBigDecimal("amountqtd"))
                    : m.getLong("account") + "/" + m.getLong("customer") + " " + num(m.getBigDecimal("amount")) + "/"
                    + num(m.getBigDecimal("qty"));
            // Ids below 10000 are loaded rows; higher ids are rows the run created, collected
            // separately and listed by content rather than by id.
            if (m.getLong("id") < 10000) {
                rows.put(m.getLong("id"), row);
            } else {
                created.add(row);
            }
        }
        created.sort(null);
        String all = rows.toString();
        // The map's closing brace is cut off and the "new=" rows are appended joined by "; ", e.g.
        // "{1004=301/401 70/7, new=301/402 60/0; 301/403 40/0}"; with no created rows the map text
        // is returned as is.
        return created.isEmpty() ? all : all.substring(0, all.length() - 1) + ", new=" + String.join("; ", created) + "}";
    }

    /** Rows of model 1 still pending (del != 0) or not summarised. */
    private static int unfinished() {
        // A detail row that is both pending and unsummarised counts once, because one query covers
        // both conditions with or; model rows are counted only for del.
        return QueryServiceHelper.query("pa_demo", "id", new QFilter("del", "!=", 0L).toArray()).size()
                + QueryServiceHelper.query("pa_demo_detail", "id",
                        new QFilter("del", "!=", 0L).or("operationstatus", "=", 0L).toArray()).size();
    }

    private static String num(BigDecimal value) {
        // Null becomes the text "null", so a missing value stays visible in the expected strings
        // instead of throwing.
        return value == null ? "null" : value.stripTrailingZeros().toPlainString();
    }
}
