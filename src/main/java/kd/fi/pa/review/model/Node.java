/*
 * Mutable bean for one node of a data trace graph. It holds ids as strings, the batch stamp,
 * display data, a main flag, a type code and a label. Subclasses such as MoreNode change only the
 * type.
 */
package kd.fi.pa.review.model;

import kd.fi.pa.enums.DataReviewNodeTypeEnum;

/**
 * 数据追溯图节点：分析模型的一条汇总或明细数据
 */
public class Node {

    /**
     * The node's own id, separate from dataId, which points at the model data row.
     */
    private String id;

    private String modelId;

    private String dataId;//汇总或明细数据id

    private String detailDatestamp;//批次时间(createstamp)，-1 表示仅有源数据或引入数据

    private NodeDataInfo data;

    private boolean main;//init 的起始节点

    /**
     * Defaults to the NODE code, so plain nodes need no setType call.
     */
    private String type = DataReviewNodeTypeEnum.NODE.getCode();

    private String label;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getDetailDatestamp() {
        return detailDatestamp;
    }

    public void setDetailDatestamp(String detailDatestamp) {
        this.detailDatestamp = detailDatestamp;
    }

    public NodeDataInfo getData() {
        return data;
    }

    public void setData(NodeDataInfo data) {
        this.data = data;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Leaves out data, main and label, so logs show only identity and batch.
     */
    @Override
    public String toString() {
        return "Node{id=" + id + ", type=" + type + ", modelId=" + modelId + ", dataId=" + dataId
                + ", detailDatestamp=" + detailDatestamp + "}";
    }
}
