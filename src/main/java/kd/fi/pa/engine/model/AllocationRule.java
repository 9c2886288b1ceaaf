/*
 * Carries the data of one allocation rule for the engine. createModel loads the rule record from
 * the cache by id, then loads its analysis model through the model id stored on that record. It
 * sets the scalar fields, single referenced objects and entry collections on a fresh
 * AllocationRule. The remaining members are plain accessors over those fields, so a rule built by
 * createModel carries everything read from the two records without further loading.
 */
package kd.fi.pa.engine.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 分配规则model
 */
public class AllocationRule extends AbstractRule {

    /**
     * 序列化id
     */
    private static final long serialVersionUID = 4988887102471839926L;
    /**
     * 分配规则id
     */
    private Long id;

    /**
     * 编码
     */
    private String number;
    /**
     * 名称
     */
    private String name;

    /**
     * 分析模型
     */
    private DynamicObject analysisModel;
    /**
     * 度量条目
     */
    private DynamicObjectCollection measureEntry;
    /**
     * 写出条目
     */
    private DynamicObjectCollection senderEntry;
    /**
     * 分摊方式
     */
    private String shareType;
    /**
     * 科目
     */
    private String account;
    /**
     * 限额类型
     */
    private String limitType;
    /**
     * 度量
     */
    private DynamicObject measure;
    /**
     * 份额因子
     */
    private DynamicObject shareFactor;
    /**
     * 收取条目
     */
    private DynamicObjectCollection receiverEntry;
    /**
     * 收取明细条目
     */
    private DynamicObjectCollection receiverDetailEntry;
    /**
     * 收取限额条目
     */
    private DynamicObjectCollection receiverLimitEntry;

    /**
     * Returns a new instance rather than filling this one, so the object it is called on stays
     * unchanged. Both loads go through the cache, and the returned rule holds whatever the cached
     * records held.
     */
    @Override
    public AllocationRule createModel(Long id) {
        AllocationRule rule = new AllocationRule();
        // 加载基础数据
        DynamicObject allocationRuleDy = BusinessDataServiceHelper.loadSingleFromCache(id, "pa_sharerulenew");
        // Read as a primitive long from the rule record's analysismodel_id and used as the key for
        // the second cached load.
        long analysisModelId = allocationRuleDy.getLong("analysismodel_id");
        DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        // 设置基础数据
        rule.setId(id);
        rule.setNumber(allocationRuleDy.getString("number"));
        rule.setName(allocationRuleDy.getString("name"));
        rule.setAnalysisModel(analysisModelDy);
        // measureEntry comes from the multi-basedata field mulbasedatafield, not from an entry
        // named after measures.
        rule.setMeasureEntry(allocationRuleDy.getDynamicObjectCollection("mulbasedatafield"));
        rule.setSenderEntry(allocationRuleDy.getDynamicObjectCollection("sendentryentity"));
        // shareType is read from receiverule and account from accountfilter_tag. A renamed form
        // field key has to be changed here by hand.
        rule.setShareType(allocationRuleDy.getString("receiverule"));
        rule.setLimitType(allocationRuleDy.getString("limittype"));
        rule.setAccount(allocationRuleDy.getString("accountfilter_tag"));
        // measure and shareFactor are single referenced objects, unlike the entry fields set
        // around them, which are collections.
        rule.setMeasure(allocationRuleDy.getDynamicObject("measure"));
        rule.setShareFactor(allocationRuleDy.getDynamicObject("sharefactor"));
        rule.setReceiverEntry(allocationRuleDy.getDynamicObjectCollection("receiveentryentity"));
        // The two receiver sub-entries come from savesubflexdata and savesublimit.
        rule.setReceiverDetailEntry(allocationRuleDy.getDynamicObjectCollection("savesubflexdata"));
        rule.setReceiverLimitEntry(allocationRuleDy.getDynamicObjectCollection("savesublimit"));
        // 封装到规则实例中
        return rule;
    }

    /**
     * 获取 分配规则id
     *
     * @return
     */
    public Long getId() {
        // Null until setId or createModel has run.
        return id;
    }

    /**
     * 设置 分配规则id
     *
     * @param id
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * 获取 编码
     *
     * @return
     */
    public String getNumber() {
        return number;
    }

    /**
     * 设置 编码
     *
     * @param number
     */
    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * 获取 名称
     *
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * 设置 名称
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取 分析模型
     *
     * @return
     */
    public DynamicObject getAnalysisModel() {
        // Holds the analysis model object loaded in createModel, not just its id.
        return analysisModel;
    }

    /**
     * 设置 分析模型
     *
     * @param analysisModel
     */
    public void setAnalysisModel(DynamicObject analysisModel) {
        this.analysisModel = analysisModel;
    }

    /**
     * 获取 写出条目
     *
     * @return
     */
    public DynamicObjectCollection getSenderEntry() {
        // Returns the stored collection itself, so changes made through it reach this rule.
        return senderEntry;
    }

    /**
     * 获取 度量条目
     *
     * @return
     */
    public DynamicObjectCollection getMeasureEntry() {
        // Same reference as was set. No copy is taken here.
        return measureEntry;
    }

    /**
     * 设置 度量条目
     *
     * @param measureEntry
     */
    public void setMeasureEntry(DynamicObjectCollection measureEntry) {
        this.measureEntry = measureEntry;
    }

    /**
     * 设置 写出条目
     *
     * @param senderEntry
     */
    public void setSenderEntry(DynamicObjectCollection senderEntry) {
        this.senderEntry = senderEntry;
    }

    /**
     * 获取 分摊方式
     *
     * @return
     */
    public String getShareType() {
        // Holds the raw receiverule string, with no check on its value.
        return shareType;
    }

    /**
     * 设置 分摊方式
     *
     * @param shareType
     */
    public void setShareType(String shareType) {
        this.shareType = shareType;
    }

    /**
     * 获取 科目
     *
     * @return
     */
    public String getAccount() {
        // Holds the accountfilter_tag string as loaded.
        return account;
    }

    /**
     * 设置 科目
     *
     * @param account
     */
    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * 获取 限额类型
     *
     * @return
     */
    public String getLimitType() {
        // Raw limittype value. No validation is applied.
        return limitType;
    }

    /**
     * 设置 限额类型
     *
     * @param limitType
     */
    public void setLimitType(String limitType) {
        this.limitType = limitType;
    }

    /**
     * 获取 度量
     *
     * @return
     */
    public DynamicObject getMeasure() {
        return measure;
    }

    /**
     * 设置 度量
     *
     * @param measure
     */
    public void setMeasure(DynamicObject measure) {
        this.measure = measure;
    }

    /**
     * 获取 份额因子
     *
     * @return
     */
    public DynamicObject getShareFactor() {
        return shareFactor;
    }

    /**
     * 设置 份额因子
     *
     * @param shareFactor
     */
    public void setShareFactor(DynamicObject shareFactor) {
        this.shareFactor = shareFactor;
    }

    /**
     * 获取 收取条目
     *
     * @return
     */
    public DynamicObjectCollection getReceiverEntry() {
        // Returned as stored, so callers share the collection with this rule.
        return receiverEntry;
    }

    /**
     * 设置 收取条目
     *
     * @param receiverEntry
     */
    public void setReceiverEntry(DynamicObjectCollection receiverEntry) {
        this.receiverEntry = receiverEntry;
    }

    /**
     * 获取 收取明细条目
     *
     * @return
     */
    public DynamicObjectCollection getReceiverDetailEntry() {
        return receiverDetailEntry;
    }

    /**
     * 设置 收取明细条目
     * @param receiverDetailEntry
     */
    public void setReceiverDetailEntry(DynamicObjectCollection receiverDetailEntry) {
        this.receiverDetailEntry = receiverDetailEntry;
    }

    /**
     * 获取 收取限额条目
     */
    public DynamicObjectCollection getReceiverLimitEntry() {
        // Returned as stored and shared with this rule.
        return receiverLimitEntry;
    }

    /**
     * 设置 收取限额条目
     * @param receiverLimitEntry
     */
    public void setReceiverLimitEntry(DynamicObjectCollection receiverLimitEntry) {
        this.receiverLimitEntry = receiverLimitEntry;
    }
}
