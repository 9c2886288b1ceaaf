package kd.fi.pa.engine.action;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Loader;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.model.BatchWriteOffRule;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.engine.model.OnceWriteOffRule;

public class ScratchWriteOffTest {

    private static void dump(String title) {
        System.out.println("== " + title);
        for (DynamicObject d : QueryServiceHelper.query("pa_demo_detail", "id,datastatus,account,customer,amount,qty,offstatus,execlogid,execparentbillid,summaryid,operationstatus", null)) System.out.println("D " + d);
        for (DynamicObject d : QueryServiceHelper.query("pa_demo", "id,org,account,customer,amount,qty", null)) System.out.println("M " + d);
    }

    @Test
    public void once() {
        Loader.clear(); Loader.load("fixtures/model.json"); Loader.load("fixtures/derivation.json");
        ExecutorLog log = new ExecutorLog(); log.setLogId(800L); log.setRuleExecutionLogId(801L); log.setBusinessRuleId(50L);
        new DerivationAction().execute(new DerivationRule().createModel(41L), log);
        dump("after derivation");
        ExecutionLogDTO dto = new ExecutionLogDTO(); dto.setBusinessIdList(Collections.singletonList(50L)); dto.setWriteOffType('1'); dto.setWriteOffLogId(800L);
        ExecutorLog offLog = new ExecutorLog(); offLog.setLogId(850L);
        new OnceWriteOffAction().execute(new OnceWriteOffRule().createModel(dto), offLog);
        dump("after once write-off");
    }

    @Test
    public void batch() {
        Loader.clear(); Loader.load("fixtures/model.json"); Loader.load("fixtures/allocation.json");
        ExecutorLog log = new ExecutorLog(); log.setLogId(800L); log.setRuleExecutionLogId(802L); log.setBusinessRuleId(50L);
        new AllocationAction().execute(new AllocationRule().createModel(71L), log);
        ExecutionLogDTO dto = new ExecutionLogDTO(); dto.setAnalysisModel(1L); dto.setOrgField(101L); dto.setStartPeriod(201L);
        ExecutorLog offLog = new ExecutorLog(); offLog.setLogId(800L);
        new BatchWriteOffAction().execute(new BatchWriteOffRule().createModel(dto), offLog);
        dump("after batch write-off");
    }
}
