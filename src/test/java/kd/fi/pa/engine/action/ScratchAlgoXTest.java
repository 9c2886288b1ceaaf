package kd.fi.pa.engine.action;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Loader;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.model.config.*;
import kd.fi.pa.enginealgox.service.*;

public class ScratchAlgoXTest {

    private static void dump(String title) {
        System.out.println("== " + title);
        for (DynamicObject d : QueryServiceHelper.query("pa_demo_detail", "id,datastatus,account,customer,amount,qty,del,summaryid,operationstatus", null)) System.out.println("D " + d);
        for (DynamicObject d : QueryServiceHelper.query("pa_demo", "id,org,account,customer,amount,qty,del", null)) System.out.println("M " + d);
    }

    private static ConfigDTOManager manager() {
        ConfigDTOManager m = new ConfigDTOManager().putConfig(ConfigDTOEnum.MODEL, new AnalysisModelConfigDTO(1L)).putConfig(ConfigDTOEnum.LOG, new LogConfigDTO(800L));
        ExecutorLog log = new ExecutorLog(); log.setLogId(800L); log.setRuleExecutionLogId(802L); log.setBusinessRuleId(50L);
        ((LogConfigDTO) m.getConfig(ConfigDTOEnum.LOG)).parseExecutorLog(log);
        return m;
    }

    @Test
    public void alloc() {
        Loader.clear(); Loader.load("fixtures/model.json"); Loader.load("fixtures/allocation.json");
        ConfigDTOManager m = manager();
        m.putConfig(ConfigDTOEnum.ALLOCATION, new AllocationRuleConfigDTO(new AllocationRule().createModel(71L)));
        new AllocationAlgoXService().execute(m);
        new SummaryAlgoXService().execute(m);
        new CommonAlgoXService().clean(m);
        dump("algox allocation");
    }

    @Test
    public void derive() {
        Loader.clear(); Loader.load("fixtures/model.json"); Loader.load("fixtures/derivation.json");
        for (long id : new long[]{42L}) {
            ConfigDTOManager m = manager();
            m.putConfig(ConfigDTOEnum.DERIVATION, new DerivationRuleConfigDTO(new DerivationRule().createModel(id)));
            try { new DerivationAlgoXService().execute(m); new SummaryAlgoXService().execute(m); } catch (Exception e) { e.printStackTrace(System.out); }
            dump("algox derivation " + id);
        }
    }
}
