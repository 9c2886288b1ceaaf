/*
 * Runs derivation rules on loaded fixture data and renders the outcome as text: details lists
 * every row of pa_demo_detail and models every row of pa_demo, each as account/customer
 * amount/qty. Besides building the strings, both check invariants of any run: a detail row matches
 * the dimensions of the model row it is summarised into and carries operation status 1 and the log
 * id 800 that run sets, and every model row is collected (1) with data status 0.
 * AllocationActionTest reuses both. In these expectations status 2 marks a reversing detail and 1
 * its replacement.
 */
package kd.fi.pa.engine.action;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Loader;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.DerivationRule;

public class DerivationActionTest {

    @Before
    public void setUp() {
        Loader.clear();
        Loader.load("fixtures/model.json");
        Loader.load("fixtures/derivation.json");
    }

    @Test
    public void mappingTableMovesChangedRowsOnly() {
        run(41L);
        // 1002 (account 6601) maps to customer C02; 1001 already has C01; org 102 is out of scope
        assertEquals("[2 302/401 -50/-5 <- 1002, 1 302/402 50/5 <- 1002]", details());
        // Worked: 1002's 50/5 leaves 302/401, so 1002 becomes 0/0 and row 1003, already on 302/402
        // with 30/3, grows to 80/8.
        assertEquals("{1001=301/401 100/10, 1002=302/401 0/0, 1003=302/402 80/8, 1004=302/401 70/7}", models());
    }

    @Test
    public void mappingTableKeyedByTheSourceId() {
        // 44 matches the mapping row by the account's id: the row's own id takes no part
        run(44L);
        assertEquals("[2 302/401 -50/-5 <- 1002, 1 302/402 50/5 <- 1002]", details());
    }

    @Test
    public void mappingRelationshipCreatesMissingModelRow() {
        run(42L);
        assertEquals("[2 301/401 -100/-10 <- 1001, 1 301/402 100/10 <- 1001, 2 302/401 -50/-5 <- 1002, 1 302/402 50/5 <- 1002]",
                details());
        // No model row had 301/402, so the run creates one, keyed "new", holding 1001's 100/10.
        assertEquals("{1001=301/401 0/0, 1002=302/401 0/0, 1003=302/402 80/8, 1004=302/401 70/7, new=301/402 100/10}", models());
    }

    @Test
    public void derivationThatChangesNothingWritesNothing() {
        // the sender entry keeps account 6001 only, whose row already has the mapped customer
        run(43L);
        assertEquals("[]", details());
        assertEquals("{1001=301/401 100/10, 1002=302/401 50/5, 1003=302/402 30/3, 1004=302/401 70/7}", models());
    }

    private static void run(Long ruleId) {
        ExecutorLog log = new ExecutorLog();
        log.setLogId(800L);
        log.setRuleExecutionLogId(801L);
        log.setBusinessRuleId(50L);
        new DerivationAction().execute(new DerivationRule().createModel(ruleId), log);
    }

    /**
     * "datastatus account/customer amount/qty <- parent" per detail, by id; each detail is summarised
     * into the model row of its dimensions.
     */
    static String details() {
        StringBuilder sb = new StringBuilder("[");
        for (DynamicObject d : QueryServiceHelper.query("pa_demo_detail",
                "id,datastatus,org,period,account,customer,amount,qty,execparentbillid,summaryid,operationstatus,execlogid", null)) {
            DynamicObject m = QueryServiceHelper.queryOne("pa_demo", "id,org,period,account,customer",
                    new QFilter("id", "=", d.getLong("summaryid")).toArray());
            assertEquals(dims(d), dims(m));
            assertEquals(1L, d.getLong("operationstatus"));
            assertEquals(800L, d.getLong("execlogid"));
            sb.append(sb.length() > 1 ? ", " : "").append(d.getLong("datastatus")).append(' ').append(row(d))
                    .append(" <- ").append(d.getLong("execparentbillid"));
        }
        return sb.append(']').toString();
    }

    /**
     * "account/customer amount/qty" per model row; rows created by the run are keyed "new".
     */
    static String models() {
        Map<String, String> rows = new TreeMap<>();
        for (DynamicObject m : QueryServiceHelper.query("pa_demo", "id,org,period,account,customer,amount,qty,collectstatus,datastatus", null)) {
            assertEquals(1L, m.getLong("collectstatus"));
            assertEquals(0L, m.getLong("datastatus"));
            // Ids below 10000 are treated as loaded rows; anything higher is a row the run
            // created, and several such rows merge under "new" separated by "; ". TreeMap sorts
            // the keys as strings, so "new" lands after the numeric ids.
            String id = m.getLong("id") < 10000 ? String.valueOf(m.getLong("id")) : "new";
            rows.merge(id, row(m), (a, b) -> a + "; " + b);
        }
        return rows.toString();
    }

    private static String dims(DynamicObject dy) {
        return dy.getLong("org") + "/" + dy.getLong("period") + "/" + dy.getLong("account") + "/" + dy.getLong("customer");
    }

    private static String row(DynamicObject dy) {
        // stripTrailingZeros and toPlainString render 100.0000 as 100 and a zero of any scale as
        // 0; amount and qty must be non-null here.
        return dy.getLong("account") + "/" + dy.getLong("customer") + " "
                + dy.getBigDecimal("amount").stripTrailingZeros().toPlainString() + "/"
                + dy.getBigDecimal("qty").stripTrailingZeros().toPlainString();
    }
}
