/*
 * Builds a write-off rule for one execution from its log DTO, taking the analysis model, the
 * starting period and the organization.
 */
package kd.fi.pa.engine.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.dto.ExecutionLogDTO;

/**
 * @Description  一次多销规则model
 */
 @SuppressWarnings(value = "all")
public class BatchWriteOffRule extends AbstractRule {

    /**
     * 序列化id
     */
     private static final long serialVersionUID = -7361875370397970287L;
    /**
     * 开始期间
     */
    private Long currentPeriodId;
    /**
     * 业务组织
     */
    private Long orgId;

    /**
     * 分析模型
     */
    private DynamicObject analysisModel;

    @Override
    public IRule createModel(ExecutionLogDTO logDTO) {
        // Unlike the id-based rules, this loads the model with loadSingle rather than from the
        // cache. It fills this instance and returns it, so reusing one object overwrites its
        // earlier state.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(logDTO.getAnalysisModel(), "pa_analysismodel");
        setAnalysisModel(model);
        // The start period of the log becomes the current period.
        this.setCurrentPeriodId(logDTO.getStartPeriod());
        // orgId is taken from the log's org field.
        this.setOrgId(logDTO.getOrgField());
        return this;
    }

    /**
     * 获取当前期间
     */
    public Long getCurrentPeriodId() {
        return currentPeriodId;
    }

    /**
     * 设置 当前期间
     */
    public void setCurrentPeriodId(Long currentPeriodId) {
        this.currentPeriodId = currentPeriodId;
    }

    /**
     * 获取 业务组织
     */
    public Long getOrgId() {
        return orgId;
    }

    /**
     * 设置 业务组织
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * 获取 分析模型
     */
    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    /**
     * 设置 分析模型
     */
    public void setAnalysisModel(DynamicObject analysisModel) {
        this.analysisModel = analysisModel;
    }
}
