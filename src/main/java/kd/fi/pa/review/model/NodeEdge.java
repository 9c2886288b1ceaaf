/*
 * Immutable directed pair: source and target are final, fixed by the constructor and accepted
 * without any null check.
 */
package kd.fi.pa.review.model;

/**
 * 数据追溯图的边，沿数据流向：来源节点 → 结果节点
 */
public class NodeEdge {

    private final String source;

    private final String target;

    public NodeEdge(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }
}
