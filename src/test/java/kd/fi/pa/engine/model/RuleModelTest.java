package kd.fi.pa.engine.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.standin.Loader;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;

public class RuleModelTest {

    @Before
    public void setUp() {
        Loader.clear();
        Loader.load("fixtures/model.json");
        Loader.load("fixtures/rules.json");
    }

    @Test
    public void rulesLoadWithTheirModel() {
        AllocationRule share = new AllocationRule().createModel(31L);
        assertEquals("1", share.getShareType());
        assertEquals("pa_demo", share.getAnalysisModel().getString("tablenumber"));
        assertEquals("customer", share.getReceiverEntry().get(0).getDynamicObject("receivedimension").getString("number"));
        assertEquals(new HashSet<>(Arrays.asList("amount", "qty")),
                new HashSet<>(new AllocationRuleConfigDTO(share).getAllocationMeasureNumberList()));

        DerivationRule derivation = new DerivationRule().createModel(41L);
        assertEquals("A", derivation.getDerivationMode());
        assertEquals("account", derivation.getMtSourceEntryEntity().get(0).getString("mt_source.number"));

        ExecutionLogDTO log = new ExecutionLogDTO();
        log.setAnalysisModel(1L);
        log.setOrgField(101L);
        BatchWriteOffRule writeOff = (BatchWriteOffRule) new BatchWriteOffRule().createModel(log);
        assertEquals(Long.valueOf(101L), writeOff.getOrgId());
        assertEquals(1L, writeOff.getAnalysisModel().getLong("id"));
    }
}
