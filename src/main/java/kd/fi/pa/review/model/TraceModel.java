/*
 * Accumulates nodes and edges in two lists in the order they are added, keeping duplicates, and
 * toData serialises both with fastjson into one JSON object. Nothing here links edges to nodes, so
 * an edge may name a node that was never added.
 */
package kd.fi.pa.review.model;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据追溯图：节点与边，按加入顺序
 */
public class TraceModel {

    private final List<Node> nodes = new ArrayList<>();

    private final List<NodeEdge> edges = new ArrayList<>();

    public void addNode(Node node) {
        nodes.add(node);
    }

    public void addEdge(NodeEdge edge) {
        edges.add(edge);
    }

    /** {"nodes":[...],"edges":[...]}; each node with the properties of its own class */
    public String toData() {
        Map<String, Object> data = new LinkedHashMap<>(2);
        data.put("nodes", nodes);
        data.put("edges", edges);
        return JSON.toJSONString(data);
    }
}
