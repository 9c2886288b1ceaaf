/*
 * A Node of type MORE that also carries the ids of the details it stands for and their formatted
 * share.
 */
package kd.fi.pa.review.model;

import java.util.List;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * “N个分摊”节点：同一次分摊中未展开的分摊明细
 */
public class MoreNode extends Node {

    private List<Long> dataIds;//收起的明细id

    private String percentage;//已格式化的占比，如 "80.00%"

    public MoreNode() {
        // Replaces Node's default NODE type at construction, though setType can still change it.
        setType(DataReviewNodeTypeEnum.MORE.getCode());
    }

    public List<Long> getDataIds() {
        return dataIds;
    }

    public void setDataIds(List<Long> dataIds) {
        this.dataIds = dataIds;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }
}
