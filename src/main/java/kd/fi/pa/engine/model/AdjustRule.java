package kd.fi.pa.engine.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据调整规则model: one data adjustment document (pa_dataadjust)
 */
public class AdjustRule extends AbstractRule {

    private static final long serialVersionUID = -5043870915734368216L;

    /**
     * 调整单id
     */
    private Long id;

    /**
     * 分析模型; null when no adjustment document has this id
     */
    private DynamicObject analysisModel;

    /**
     * 调整分录: source_pk (the model row), fieldnumber (a dimension or measure), newvalue
     */
    private DynamicObjectCollection adjustEntry;

    /**
     * Builds and returns a new instance. A missing document leaves the model and entry null, so
     * the action can report it on the executor log.
     */
    @Override
    public AdjustRule createModel(Long id) {
        AdjustRule rule = new AdjustRule();
        rule.setId(id);
        DynamicObject adjustDy = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_dataadjust");
        if (adjustDy != null) {
            rule.setAnalysisModel(BusinessDataServiceHelper.loadSingleFromCache(adjustDy.getLong("analysismodel_id"), "pa_analysismodel"));
            rule.setAdjustEntry(adjustDy.getDynamicObjectCollection("adjustentry"));
        }
        return rule;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    public void setAnalysisModel(DynamicObject analysisModel) {
        this.analysisModel = analysisModel;
    }

    public DynamicObjectCollection getAdjustEntry() {
        return adjustEntry;
    }

    public void setAdjustEntry(DynamicObjectCollection adjustEntry) {
        this.adjustEntry = adjustEntry;
    }
}
