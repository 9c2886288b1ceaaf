/*
 * Node marker whose constructor only stamps the TARGET_MORE type code through the inherited
 * setType.
 */
package kd.fi.pa.review.model;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * 右侧“穿透更多”节点：节点之后还有更多去向
 */
public class TargetMoreNode extends Node {

    public TargetMoreNode() {
        setType(DataReviewNodeTypeEnum.TARGET_MORE.getCode());
    }
}
