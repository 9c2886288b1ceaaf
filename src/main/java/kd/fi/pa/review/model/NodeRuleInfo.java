/*
 * Mutable title and detail pair describing one rule at a node; the no-argument constructor leaves
 * both null until the setters fill them, while the other constructor sets both at once.
 */
package kd.fi.pa.review.model;

/**
 * 节点规则信息：规则方式名称及说明
 */
public class NodeRuleInfo {

    private String title;

    private String detail;

    public NodeRuleInfo() {
    }

    public NodeRuleInfo(String title, String detail) {
        this.title = title;
        this.detail = detail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
