package kd.fi.pa.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Loader;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.AdExecutionLogDTO;
import kd.fi.pa.dto.BusinessExecutionParamDTO;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.dto.ExecutionLogEntryDTO;
import kd.fi.pa.dto.ExecutionResultAdjustEntryDTO;
import kd.fi.pa.dto.RuleExecutionLogDTO;
import kd.fi.pa.enums.ExecutionModeEnum;

public class PALogHelperTest {

    @Before
    public void setUp() {
        Loader.clear();
        Loader.load("fixtures/model.json");
    }

    public static ExecutionLogDTO saveLog(Long org, Long period) {
        ExecutionLogDTO dto = new ExecutionLogDTO();
        dto.setAnalysisModel(1L);
        dto.setOrgField(org);
        dto.setStartPeriod(period);
        dto.setExecutionMode(ExecutionModeEnum.execute);
        ExecutionLogEntryDTO entry = new ExecutionLogEntryDTO();
        entry.setRuleType("B");
        entry.setRuleId(7L);
        entry.setBelongBusinessRuleId(8L);
        dto.setEntry(Collections.singletonList(entry));
        List<ExecutionLogDTO> logs = Collections.singletonList(dto);
        PALogHelper.genExecutionLogId(logs);
        assertArrayEquals(new Object[]{dto.getId()}, PALogHelper.createExecutionLog(logs));
        return dto;
    }

    @Test
    public void executionLogConditionAndStatus() {
        ExecutionLogDTO dto = saveLog(101L, 201L);
        BusinessExecutionParamDTO param = PALogHelper.getExecutionLogCondition(dto.getId());
        assertEquals(Long.valueOf(101L), param.getOrg());
        assertEquals(Long.valueOf(201L), param.getPeriod());

        PALogHelper.updateExecuteLogStatus(dto.getId(), PASyncLogStatusEnum.PROCESSING.getCodeString(), 1000L);
        PALogHelper.updateExecuteLogStatus(dto.getId(), PASyncLogStatusEnum.FAILURE.getCodeString(), "remark", "msg");
        PALogHelper.createResultEntry(dto, false);
        DynamicObject log = BusinessDataServiceHelper.loadSingle(dto.getId(), "pa_executionlog");
        assertEquals("3", log.getString("status"));
        assertEquals("remark", log.getString("remark"));
        assertEquals("msg", log.getString("message"));
        assertEquals(1000L, log.getDate("executetime").getTime());
        assertNotNull(log.getDate("endtime"));
        assertEquals("execute", log.getString("executionmode"));
        assertEquals(1L, log.getLong("analysismodel_id"));
        DynamicObjectCollection results = log.getDynamicObjectCollection("resultentry");
        assertEquals(1, results.size());
        assertEquals(7L, results.get(0).getLong("rule_pk"));
        assertFalse((Boolean) results.get(0).get("result"));
    }

    @Test
    public void dateRangeWithoutOrg() {
        ExecutionLogDTO dto = saveLog(null, null);
        DynamicObject log = BusinessDataServiceHelper.loadSingle(dto.getId(), "pa_executionlog");
        log.set("startdate", new Date(0L));
        log.set("enddate", new Date(86400000L));
        SaveServiceHelper.save(new DynamicObject[]{log});
        BusinessExecutionParamDTO param = PALogHelper.getExecutionLogCondition(dto.getId());
        assertEquals(Long.valueOf(0L), param.getOrg());
        assertNull(param.getPeriod());
        assertEquals(86400000L, param.getEndDate().getTime());
    }

    @Test
    public void ruleAndAdjustLogs() {
        RuleExecutionLogDTO rule = new RuleExecutionLogDTO(5L, "B", 7L, 8L, PASyncLogStatusEnum.NEW, new Date(), 1L);
        List<RuleExecutionLogDTO> rules = Collections.singletonList(rule);
        PALogHelper.genExecutionRuleLogId(rules);
        assertNotNull(PALogHelper.createRuleExecutionLog(rules));
        PALogHelper.updateExecuteRuleLogStatus(rule.getId(), PASyncLogStatusEnum.SUCCESS.getCodeString());
        DynamicObject ruleLog = QueryServiceHelper.queryOne("pa_ruleexeclog", "id,rule_pk,status",
                new QFilter[]{new QFilter("execution_logpk", "=", 5L), new QFilter("rule_type", "=", "B")});
        assertEquals(rule.getId().longValue(), ruleLog.getLong("id"));
        assertEquals(7L, ruleLog.getLong("rule_pk"));
        assertEquals("2", ruleLog.getString("status"));

        AdExecutionLogDTO adjust = new AdExecutionLogDTO(5L, 9L, PASyncLogStatusEnum.NEW, new Date(), null, null);
        List<AdExecutionLogDTO> adjusts = Collections.singletonList(adjust);
        PALogHelper.genExecutionAdjustLogId(adjusts);
        assertNotNull(PALogHelper.createAdjustExecutionLog(adjusts));
        PALogHelper.updateExecuteAdjustLogStatus(adjust.getId(), PASyncLogStatusEnum.FAILURE.getCodeString());
        DynamicObject adjustLog = BusinessDataServiceHelper.loadSingle(adjust.getId(), "pa_adexecutionlog");
        assertEquals(9L, adjustLog.getLong("adjust_pk"));
        assertEquals("3", adjustLog.getString("status"));

        ExecutionLogDTO dto = saveLog(101L, 201L);
        PALogHelper.createResultAdjustEntry(dto.getId(), Arrays.asList(new ExecutionResultAdjustEntryDTO(9L)));
        DynamicObject log = BusinessDataServiceHelper.loadSingle(dto.getId(), "pa_executionlog");
        assertEquals(9L, log.getDynamicObjectCollection("adjustentry").get(0).getLong("adjust_pk"));
    }

    @Test
    public void modelLockBlocksBusiness() {
        String key = DLockHelper.getKey("pa_demo_detail");
        assertTrue(DLockHelper.canExecBusiness(key));
        try (DLock lock = DLockHelper.create(key, "model query data")) {
            assertTrue(lock.tryLock(10));
            assertFalse(DLockHelper.canExecBusiness(key));
            assertTrue(DLockHelper.getDLockInfoMsg(key).contains("model query data"));
        }
        assertTrue(DLockHelper.canExecBusiness(key));
        assertEquals(DLockHelper.getKey(1L, null, 2L), DLockHelper.getKey(1L, null, 2L));
    }
}
