/*
 * Turns the configuration held by a ConfigDTOManager into the settings an allocation run needs,
 * and gives a database output for writing allocation results into the analysis model's detail
 * table. The constructor runs initBusiness, which takes the model, log and allocation-rule configs
 * and then derives the detail row structure from the model config. getModelDetailDbOutput builds
 * its insert SQL and its row structure from that same cached RowMeta, so the SQL columns and the
 * output rows stay aligned.
 */
package kd.fi.pa.enginealgox.model.business;

import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DbOutput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enginealgox.utils.SqlUtil;

/**
 * 分配生成业务对象
 */
public class AllocationBusinessDTO extends AbstractBusinessDTO {

    // region 业务属性

    private AnalysisModelConfigDTO modelConfigDTO = null;

    private LogConfigDTO logConfigDTO = null;

    private AllocationRuleConfigDTO allocationRuleConfigDTO = null;

    private RowMeta modelDetailRowMeta = null;

    // endregion

    public AllocationBusinessDTO(ConfigDTOManager configDTOManager) {
        super(configDTOManager);
        if (configDTOManager != null) {
            // With a null manager initBusiness is skipped, so every field stays null and every
            // getter returns null.
            initBusiness();
        }
    }

    // region 初始化配置DTO

    @Override
    public final void initBusiness() {

        ConfigDTOManager configDTOManager = this.getConfigDTOManager();
        this.modelConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.MODEL);
        this.logConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.LOG);
        this.allocationRuleConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.ALLOCATION);
        // Must run after the model config is read, because initModelDetailRowMeta reads
        // modelConfigDTO.
        this.modelDetailRowMeta = initModelDetailRowMeta();

    }

    // endregion 初始化配置DTO

    // region 初始化业务属性

    /**
     * 初始化分配结果模型分录行结构
     */
    private RowMeta initModelDetailRowMeta() {

        DynamicObject analysisModel = this.modelConfigDTO.getAnalysisModel();

        return ModelUtil.getModelDetailRowMeta(analysisModel);
    }

    // endregion 初始化业务属性

    // region 对外数据接口

    public DbOutput getModelDetailDbOutput() {

        // The insert targets the model's detail table, not the main model table.
        String insertAllocationModelSQL = SqlUtil.getInsertSQL(this.modelDetailRowMeta,
                this.modelConfigDTO.getModelDetailTableNumber());

        return new DbOutput("fias", insertAllocationModelSQL,this.modelDetailRowMeta);
    }

    // endregion 对外数据接口

    // region get/set

    public AnalysisModelConfigDTO getModelConfigDTO() {
        return modelConfigDTO;
    }

    public LogConfigDTO getLogConfigDTO() {
        return logConfigDTO;
    }

    public AllocationRuleConfigDTO getAllocationRuleConfigDTO() {
        return allocationRuleConfigDTO;
    }

    public RowMeta getModelDetailRowMeta() {
        return modelDetailRowMeta;
    }

    // endregion get/set

}
