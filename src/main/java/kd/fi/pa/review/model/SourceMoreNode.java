/*
 * Node marker whose constructor only stamps the SOURCE_MORE type code through the inherited
 * setType.
 */
package kd.fi.pa.review.model;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * 左侧“全部”节点：汇总的上一步骤还有更多来源
 */
public class SourceMoreNode extends Node {

    public SourceMoreNode() {
        setType(DataReviewNodeTypeEnum.SOURCE_MORE.getCode());
    }
}
