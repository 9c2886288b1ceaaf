/*
 * Runs allocation rules on loaded fixture data and checks the resulting detail and model rows
 * through the formatters of DerivationActionTest, whose checks expect the execution log id 800
 * that run sets. Each test starts from freshly loaded model and allocation data; set edits a model
 * row before the rule reads it, and rates builds the receivers for period 201 without writing
 * anything, exposing the share rate each one gets. In these expectations status 4 marks the
 * sender's reversing detail and 3 each receiver's share.
 */
package kd.fi.pa.engine.action;

import static kd.fi.pa.engine.action.DerivationActionTest.details;
import static kd.fi.pa.engine.action.DerivationActionTest.models;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Loader;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.executor.AllocationReceiverBuildExecutor;
import kd.fi.pa.engine.model.AllocationRule;

public class AllocationActionTest {

    @Before
    public void setUp() {
        Loader.clear();
        Loader.load("fixtures/model.json");
        Loader.load("fixtures/allocation.json");
    }

    @Test
    public void fixedRatioSpreadsSenderAmount() {
        run(71L);
        // senders: customer 401 of org 101; amount shared 40/60 to 403/402, qty not shared
        assertEquals("[4 301/401 -100/0 <- 1001, 3 301/403 40/0 <- 1001, 3 301/402 60/0 <- 1001,"
                + " 4 302/401 -50/0 <- 1002, 3 302/403 20/0 <- 1002, 3 302/402 30/0 <- 1002]", details());
        // Row 1001 ends at 0/10 because its amount 100 is fully reversed while its qty 10 stays;
        // 1002's 30 to customer 402 lands on the existing row 1003, 30 + 30 = 60.
        assertEquals("{1001=301/401 0/10, 1002=302/401 0/5, 1003=302/402 60/3, 1004=301/401 70/7,"
                + " new=301/403 40/0; 301/402 60/0; 302/403 20/0}", models());
    }

    @Test
    public void roundedRatesLeaveTheResidueToTheLastReceiver() {
        // The three rates add up to exactly 100: 33.33333333 + 33.33333333 + 33.33333334.
        assertEquals("401=33.33333333 402=33.33333333 403=33.33333334 ", rates(72L));
        run(72L);
        assertEquals("[4 301/401 -100/-10 <- 1001, 3 301/401 33.33333333/3.33333333 <- 1001,"
                + " 3 301/402 33.33333333/3.33333333 <- 1001, 3 301/403 33.33333334/3.33333334 <- 1001]", details());
        // Receiver 401 is the sender's own customer, so row 1001 nets 100 - 100 + 33.33333333 and
        // no new row is created for that share.
        assertEquals("{1001=301/401 33.33333333/3.33333333, 1002=302/401 50/5, 1003=302/402 30/3, 1004=301/401 70/7,"
                + " new=301/402 33.33333333/3.33333333; 301/403 33.33333334/3.33333334}", models());
    }

    @Test
    public void subjectAmountsSetTheRates() {
        run(73L);
        // basis: amount on account 6601 (org 101) - 401 has 50, 402 has 30: rates 62.5/37.5
        assertEquals("[4 301/401 -100/-10 <- 1001, 3 301/402 37.5/3.75 <- 1001, 3 301/401 62.5/6.25 <- 1001]", details());
        // Worked: 50 / 80 = 62.5 % and 30 / 80 = 37.5 %, so amount 100 splits 62.5/37.5 and qty 10
        // splits 6.25/3.75.
        assertEquals("{1001=301/401 62.5/6.25, 1002=302/401 50/5, 1003=302/402 30/3, 1004=301/401 70/7,"
                + " new=301/402 37.5/3.75}", models());
    }

    @Test
    public void nullShareMeasureIsSharedAsZero() {
        set(1001L, "qty", null);
        run(72L);
        assertEquals("[4 301/401 -100/0 <- 1001, 3 301/401 33.33333333/0 <- 1001,"
                + " 3 301/402 33.33333333/0 <- 1001, 3 301/403 33.33333334/0 <- 1001]", details());
    }

    @Test
    public void subjectAmountsWithoutAReceiverOrCancelling() {
        // 1003 has no customer: the exclude limit (customer 403) keeps it, in the total of 74 only
        set(1003L, "customer", null);
        assertEquals("402=0 401=100.00000000 ", rates(74L));
        // 50 and -50 give a zero total: no rates, nothing allocated
        set(1003L, "customer", 402L);
        set(1003L, "amount", new BigDecimal(-50));
        // An empty string means build returned no receivers at all.
        assertEquals("", rates(73L));
        run(73L);
        assertEquals("[]", details());
    }

    private static void set(Long id, String field, Object value) {
        // The row is saved so that a later run or rates call reading pa_demo sees the new value.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "pa_demo");
        row.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    /** "customer=rate " of each receiver the rule builds for period 201. */
    private static String rates(Long ruleId) {
        AllocationRule rule = new AllocationRule().createModel(ruleId);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("period", 201L);
        StringBuilder rates = new StringBuilder();
        // Each receiver is a map of string values; the output keeps the order build returns them
        // in, which the expected strings depend on.
        for (Map<String, String> receiver : new AllocationReceiverBuildExecutor(rule, rule.getAnalysisModel()).build(paramMap)) {
            rates.append(receiver.get("customer")).append('=').append(receiver.get("sharerate")).append(' ');
        }
        return rates.toString();
    }

    private static void run(Long ruleId) {
        ExecutorLog log = new ExecutorLog();
        log.setLogId(800L);
        log.setRuleExecutionLogId(802L);
        log.setBusinessRuleId(50L);
        new AllocationAction().execute(new AllocationRule().createModel(ruleId), log);
    }
}
