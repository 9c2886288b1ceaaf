/*
 * Writes an execution log for model 1 with org 101 and start period 201. It then builds a
 * CommonBusinessDTO from a ConfigDTOManager holding a model config and a log config for that log's
 * id. The test checks that the number map links field keys to model dimension numbers and that the
 * log config's parameter map carries the org and period values. It also checks that the model
 * config reads its entity, table, dimension and measure numbers from fixtures/model.json.
 */
package kd.fi.pa.enginealgox.model.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.standin.Loader;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.helper.PALogHelper;

public class CommonBusinessDTOTest {

    @Before
    public void setUp() {
        // Clearing before loading means each test sees only the fixture rows, not rows saved by an
        // earlier test.
        Loader.clear();
        Loader.load("fixtures/model.json");
    }

    @Test
    public void modelAndLogConfig() {
        ExecutionLogDTO log = new ExecutionLogDTO();
        log.setAnalysisModel(1L);
        log.setOrgField(101L);
        log.setStartPeriod(201L);
        log.setExecutionMode(ExecutionModeEnum.execute);
        // The id is generated first and the log then saved, so the id read below is the one
        // LogConfigDTO can look up.
        PALogHelper.genExecutionLogId(Collections.singletonList(log));
        PALogHelper.createExecutionLog(Collections.singletonList(log));
        Long logId = log.getId();
        CommonBusinessDTO dto = new CommonBusinessDTO(new ConfigDTOManager()
                .putConfig(ConfigDTOEnum.MODEL, new AnalysisModelConfigDTO(1L))
                .putConfig(ConfigDTOEnum.LOG, new LogConfigDTO(logId)));
        assertEquals("org", dto.getNumberMap().get("org_field"));
        assertEquals("period", dto.getNumberMap().get("period"));
        Map<String, Object> param = dto.getLogConfigDTO().getParamMap();
        assertEquals(101L, param.get("org_field"));
        assertEquals(201L, param.get("period"));
        // No date range was set on the log, so the parameter is absent or null; assertNull accepts
        // either.
        assertNull(param.get("range_startdate"));

        AnalysisModelConfigDTO model = dto.getModelConfigDTO();
        assertEquals("pa_demo", model.getModelEntityNumber());
        assertEquals("t_pa_demo", model.getModelTableNumber());
        assertEquals("pa_demo_detail", model.getModelDetailEntityNumber());
        assertEquals("t_pa_demo_detail", model.getModelDetailTableNumber());
        // List equality also checks the order of the dimensions, not just their membership.
        assertEquals(Arrays.asList("org", "period", "account", "customer"), model.getModelDimensionNumberList());
        assertEquals(Arrays.asList("amount", "qty"), model.getModelMeasureNumberList());
    }
}
