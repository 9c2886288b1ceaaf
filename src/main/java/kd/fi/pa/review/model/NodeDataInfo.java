/*
 * Mutable bean for the data shown on one trace node: the measure, a business-type code and
 * detail/summary label, organisation and account, optional allocation data and rule descriptions,
 * plus ids that tie the node to an execution sub-log and, for an allocation summary node, to its
 * allocation detail. Every value, the measure amount included, is held as a String, so any
 * formatting happens before the setter is called. Setters store the reference they are given with
 * no check or copy, so a list passed to setRules stays shared with the caller.
 */
package kd.fi.pa.review.model;

import java.util.List;

/**
 * 节点数据信息：度量、业务类型、组织、科目及分摊/规则信息
 */
public class NodeDataInfo {

    private String measureNumber;

    private String measureName;

    /**
     * Held as text, so any arithmetic on it must parse it back into a number first.
     */
    private String measureValue;//保留4位小数

    private String typeValue;//DataReviewBusinessTypeEnum 编码

    private String type;//明细 / 汇总

    private String org;

    private String account;

    private ApportionInfo apportion;

    /**
     * Null until setRules is called; getRules hands back that same list object, not a copy.
     */
    private List<NodeRuleInfo> rules;

    private String subExecLogId;

    private String trunkDetailDataId;//分摊汇总节点所连的分摊明细id

    public String getMeasureNumber() {
        return measureNumber;
    }

    public void setMeasureNumber(String measureNumber) {
        this.measureNumber = measureNumber;
    }

    public String getMeasureName() {
        return measureName;
    }

    public void setMeasureName(String measureName) {
        this.measureName = measureName;
    }

    public String getMeasureValue() {
        return measureValue;
    }

    public void setMeasureValue(String measureValue) {
        this.measureValue = measureValue;
    }

    public String getTypeValue() {
        return typeValue;
    }

    public void setTypeValue(String typeValue) {
        this.typeValue = typeValue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public ApportionInfo getApportion() {
        return apportion;
    }

    public void setApportion(ApportionInfo apportion) {
        this.apportion = apportion;
    }

    public List<NodeRuleInfo> getRules() {
        return rules;
    }

    public void setRules(List<NodeRuleInfo> rules) {
        this.rules = rules;
    }

    public String getSubExecLogId() {
        return subExecLogId;
    }

    public void setSubExecLogId(String subExecLogId) {
        this.subExecLogId = subExecLogId;
    }

    public String getTrunkDetailDataId() {
        return trunkDetailDataId;
    }

    public void setTrunkDetailDataId(String trunkDetailDataId) {
        this.trunkDetailDataId = trunkDetailDataId;
    }
}
