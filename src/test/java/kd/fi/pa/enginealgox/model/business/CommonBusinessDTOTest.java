package kd.fi.pa.enginealgox.model.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Loader;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PALogHelperTest;
import kd.fi.pa.model.impl.PAAnalysisModelModel;
import kd.fi.pa.model.impl.PADimensionModel;

public class CommonBusinessDTOTest {

    @Before
    public void setUp() {
        Loader.clear();
        Loader.load("fixtures/model.json");
    }

    @Test
    public void modelAndLogConfig() {
        Long logId = PALogHelperTest.saveLog(101L, 201L).getId();
        CommonBusinessDTO dto = new CommonBusinessDTO(new ConfigDTOManager()
                .putConfig(ConfigDTOEnum.MODEL, new AnalysisModelConfigDTO(1L))
                .putConfig(ConfigDTOEnum.LOG, new LogConfigDTO(logId)));
        assertEquals("org", dto.getNumberMap().get("org_field"));
        assertEquals("period", dto.getNumberMap().get("period"));
        Map<String, Object> param = dto.getLogConfigDTO().getParamMap();
        assertEquals(101L, param.get("org_field"));
        assertEquals(201L, param.get("period"));
        assertNull(param.get("range_startdate"));

        AnalysisModelConfigDTO model = dto.getModelConfigDTO();
        assertEquals("pa_demo", model.getModelEntityNumber());
        assertEquals("t_pa_demo", model.getModelTableNumber());
        assertEquals("pa_demo_detail", model.getModelDetailEntityNumber());
        assertEquals("t_pa_demo_detail", model.getModelDetailTableNumber());
        assertEquals(Arrays.asList("org", "period", "account", "customer"), model.getModelDimensionNumberList());
        assertEquals(Arrays.asList("amount", "qty"), model.getModelMeasureNumberList());
    }

    @Test
    public void dimensionModel() {
        PAAnalysisModelModel model = new PAAnalysisModelModel()
                .loadFromDynamicObject(BusinessDataServiceHelper.loadSingle(1L, "pa_analysismodel"));
        PADimensionModel account = model.getDim(13L);
        assertSame(DimensionTypeEnum.DATABASE, account.getDataType());
        assertEquals("bd_accountview", account.getSource().getNumber());
        assertNull(model.getDim(99L));
        assertEquals(true, PADimensionModel.isStringPrimaryKeyType("bos_entityobject"));
        assertEquals(false, PADimensionModel.isStringPrimaryKeyType(" "));
        assertEquals("bd_accountview", PADimensionHelper.loadDimension(13L).getDynamicObject("dimensionsource").getString("number"));
        assertNull(PADimensionHelper.loadDimension(0L));
        assertEquals(2, PADimensionHelper.loadDimensionFromCache(new Object[]{11L, 12L}).size());
        assertEquals(1L, PADimensionHelper.loadDimension(12L).getLong("group_id"));
    }
}
