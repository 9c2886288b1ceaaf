/*
 * Plain bean with a dimension text and a ratio text. Both stay null when it is built with the
 * no-arg constructor.
 */
package kd.fi.pa.review.model;

/**
 * 分摊/推导信息：首个非组织的接收(目标)维度 "名称：值" 及分摊比例
 */
public class ApportionInfo {

    private String dimension;

    private String ratio;//如 "33.34%"，无比例时为 ""

    public ApportionInfo() {
    }

    /**
     * Stores both strings as given, with no formatting.
     */
    public ApportionInfo(String dimension, String ratio) {
        this.dimension = dimension;
        this.ratio = ratio;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getRatio() {
        return ratio;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }
}
