/*
 * Reads the model and log configs from a ConfigDTOManager and records which analysis-model
 * dimensions act as the organisation and period dimensions. initBusiness takes the model config
 * before initNumberMap, because the map is built by scanning that model's dimension entries.
 * Callers look up the dimension numbers by the fixed keys "org_field" and "period".
 */
package kd.fi.pa.enginealgox.model.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enums.DimensionNecessityEnum;

public class CommonBusinessDTO extends AbstractBusinessDTO {

    // region 业务属性

    private AnalysisModelConfigDTO modelConfigDTO = null;

    private LogConfigDTO logConfigDTO = null;

    private Map<String, String> numberMap = null;

    // endregion

    public CommonBusinessDTO(ConfigDTOManager configDTOManager) {
        super(configDTOManager);
        if (configDTOManager != null) {
            initBusiness();
        }
    }

    // region 初始化配置DTO

    @Override
    public final void initBusiness() {

        ConfigDTOManager configDTOManager = this.getConfigDTOManager();
        this.modelConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        this.logConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.LOG);
        this.numberMap = initNumberMap();
    }

    // endregion 初始化配置DTO

    // region 初始化业务属性

    private Map<String, String> initNumberMap() {

        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();
        // At most two keys are ever put, so a small initial size is enough.
        Map<String, String> map = new HashMap<>(4);

        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject dim : dimensionEntry) {

            // Read before the necessity check, so each dimension entry must have a dimension
            // object even when it is neither org nor period.
            String number = dim.getDynamicObject("dimension").getString("number");

            // Unrecognised necessity codes give null and are skipped, and any kind other than ORG
            // or PERIOD falls through the switch. If several entries share a kind, the last one
            // wins.
            DimensionNecessityEnum necessityEnum = DimensionNecessityEnum.getEnum(dim.getString("necessity_dim"));
            if (necessityEnum != null) {
                switch (necessityEnum){
                    case ORG:
                        map.put("org_field", number);
                        break;
                    case PERIOD:
                        map.put("period", number);
                        break;
                }
            }

        }

        return map;
    }

    // endregion 初始化业务属性

    // region get/set

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public Map<String, String> getNumberMap() {
        return numberMap;
    }

    // endregion get/set

}
