/*
 * Runs CommonAlgoXService.clean or rollback for a model and execution log from the fixtures, then
 * reads back the del column of each row by id. clean sets del to 0 on the rows the log selects.
 * rollback removes those rows and some pa_ruleexecdetail rows. Model 1 selects by org and period,
 * model 2 by a date range.
 */
package kd.fi.pa.enginealgox.service;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Loader;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

public class CommonAlgoXServiceTest {

    /**
     * One instance serves every test; each test gets fresh data because setUp reloads the
     * fixtures.
     */
    private final CommonAlgoXService service = new CommonAlgoXService();

    @Before
    public void setUp() {
        Loader.clear();
        Loader.load("fixtures/model.json");
        Loader.load("fixtures/algox-clean.json");
    }

    @Test
    public void cleanMarksPendingRowsOfOrgAndPeriod() {
        service.clean(manager(1L, 901L));
        // Set beside the rollback test, this shows that log 901 selects 1001 and 2001: 1004 is
        // already 0 and 1002 and 1003 keep -1 in both tests.
        assertEquals("{1001=0, 1002=-1, 1003=-1, 1004=0}", del("pa_demo"));
        assertEquals("{2001=0, 2002=-1}", del("pa_demo_detail"));
    }

    @Test
    public void rollbackDeletesPendingRowsAndTheirRuleDetails() {
        service.rollback(manager(1L, 901L));
        assertEquals("{1002=-1, 1003=-1, 1004=0}", del("pa_demo"));
        assertEquals("{2002=-1}", del("pa_demo_detail"));
        // Rule execution details are listed by primary key; these ids remain after the rollback of
        // log 901.
        assertEquals("[3002, 3101, 3102]", QueryServiceHelper.queryPrimaryKeys("pa_ruleexecdetail", null, "id", -1).toString());
    }

    @Test
    public void dateRangeInsteadOfPeriod() {
        // Log 902 covers a date range, so rollback removes 1101 and 2101 and the rule detail 3101,
        // which log 901 left in place.
        service.rollback(manager(2L, 902L));
        assertEquals("{1102=-1}", del("pa_range"));
        assertEquals("{2102=-1}", del("pa_range_detail"));
        assertEquals("[3001, 3002, 3102]", QueryServiceHelper.queryPrimaryKeys("pa_ruleexecdetail", null, "id", -1).toString());
    }

    @Test
    public void endDateAloneIncludesTheEndDate() {
        service.clean(manager(2L, 903L));
        assertEquals("{1101=0, 1102=0}", del("pa_range"));
        assertEquals("{2101=0, 2102=-1}", del("pa_range_detail"));
        // Reloads the fixtures, so rollback works on untouched rows rather than on rows the clean
        // above already marked.
        setUp();
        service.rollback(manager(2L, 903L));
        assertEquals("{}", del("pa_range"));
        // Log 903 gives only an end date, yet its rollback removes both summary rows but only
        // detail 2101.
        assertEquals("{2102=-1}", del("pa_range_detail"));
    }

    private static ConfigDTOManager manager(Long modelId, Long logId) {
        return new ConfigDTOManager()
                .putConfig(ConfigDTOEnum.MODEL, new AnalysisModelConfigDTO(modelId))
                .putConfig(ConfigDTOEnum.LOG, new LogConfigDTO(logId));
    }

    /**
     * The TreeMap sorts by id, so the text is stable, e.g. "{1001=0, 1002=-1}". A deleted row is
     * simply absent, and "{}" means none are left.
     */
    private static String del(String entity) {
        Map<Long, Long> del = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,del", null)) {
            del.put(row.getLong("id"), row.getLong("del"));
        }
        return del.toString();
    }
}
