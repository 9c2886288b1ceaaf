/*
 * Tests the four PADataReviewBuilder entry points (init, leftTrace, rightTrace and
 * buildShareDetailsBy), which return a JSON graph of nodes and edges for one summary row and
 * measure. Each result is parsed with fastjson. The node helper finds a node by its business type
 * (or, for a more node, its node type) and data id, and assertEdges compares the ordered source
 * and target ids of each edge. Nodes are sent back to the trace methods by converting their JSON
 * to Node. More nodes bundle the shares not shown, and both trace directions must refuse them.
 */
package kd.fi.pa.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Loader;
import kd.fi.pa.review.model.Node;

/**
 * review.json: derivation log 61 moves 1001 (revenue) to 1002 and 1003 (expense) to 1004; allocation
 * log 62 shares 1004 out to 1005..1008 at 40/30/20/10; 1005 also has a source row; 1009 has no details.
 */
public class PADataReviewBuilderTest {

    /**
     * T1 is the datestamp on 1002 and 1004 and T2 the one on 1005 and share 2010; source steps
     * show "-1" instead.
     */
    private static final String T1 = "1719000100000";

    private static final String T2 = "1719000200000";

    @Before
    public void setUp() {
        Loader.clear();
        Loader.load("fixtures/model.json");
        Loader.load("fixtures/rules.json");
        Loader.load("fixtures/review.json");
    }

    @Test
    public void testInit() {
        // 1002 is a derivation target, which gives three nodes: summary 1002, derivation detail
        // 2004 and its source summary 1001.
        JSONObject derived = JSON.parseObject(PADataReviewBuilder.init(1L, 1002L, "amount"));
        assertEquals(3, derived.getJSONArray("nodes").size());
        JSONObject main = node(derived, "summary", "1002");
        assertTrue(main.getBoolean("main"));
        assertData(main, T1, "1000.0000", null);
        assertEquals(Arrays.asList("华东公司", "主营业务收入"),
                Arrays.asList(main.getJSONObject("data").getString("org"), main.getJSONObject("data").getString("account")));
        JSONObject derive = node(derived, "derivationDetail", "2004");
        assertEquals("客户：客户甲", derive.getJSONObject("data").getJSONObject("apportion").getString("dimension"));
        JSONObject source = node(derived, "derivationSummary", "1001");
        assertData(source, "-1", "1000.0000", "61");
        assertRule(source, "映射表", "科目 → 客户");
        // Pairs read as source then target: detail 2004 into summary 1002, then source 1001 into
        // detail 2004.
        assertEdges(derived, derive, main, source, derive);

        JSONObject shared = JSON.parseObject(PADataReviewBuilder.init(1L, 1005L, "amount"));
        assertEquals(6, shared.getJSONArray("nodes").size());
        main = node(shared, "summary", "1005");
        // 370 = the 40 % share of 1004's 800 (320) plus 1005's own source row of 50.
        assertData(main, T2, "370.0000", null);
        JSONObject share = node(shared, "shareDetail", "2010");
        assertEquals("40.00%", share.getJSONObject("data").getJSONObject("apportion").getString("ratio"));
        JSONObject sender = node(shared, "shareSummary", "1004");
        assertData(sender, T1, "800.0000", "62");
        assertEquals("2010", sender.getJSONObject("data").getString("trunkDetailDataId"));
        assertRule(sender, "固定比率", "按客户接收");
        JSONObject more = node(shared, "more", null);
        // The three shares not shown hold 30 + 20 + 10 = 60 % of 1004.
        assertEquals(Arrays.asList("3个分摊", "60.00%", "[2011,2012,2013]"),
                Arrays.asList(more.getString("label"), more.getString("percentage"), more.getString("dataIds")));
        JSONObject own = nodes(shared).get(5); // 1005's own source step
        assertData(own, "-1", "50.0000", null);
        // Five edges: share to summary, sender to share, sourceMore to sender, sender to more, and
        // the own source step to summary.
        assertEdges(shared, share, main, sender, share, node(shared, "sourceMore", null), sender, sender, more, own, main);

        // 1009 has no details, so the graph is the summary alone, with a zero measure and no
        // edges.
        JSONObject empty = JSON.parseObject(PADataReviewBuilder.init(1L, 1009L, "amount"));
        assertEquals(1, empty.getJSONArray("nodes").size());
        assertEquals(0, empty.getJSONArray("edges").size());
        assertData(node(empty, "summary", "1009"), "-1", "0.0000", null);
        assertEquals("华南公司", node(empty, "summary", "1009").getJSONObject("data").getString("org"));
    }

    @Test
    public void testLeftTrace() {
        JSONObject shared = JSON.parseObject(PADataReviewBuilder.init(1L, 1005L, "amount"));
        JSONObject sender = node(shared, "shareSummary", "1004");
        // Tracing left from sender 1004 reaches its derivation detail 2007 and source 1003, whose
        // 800 matches the sender's value.
        JSONObject left = JSON.parseObject(PADataReviewBuilder.leftTrace(sender.toJavaObject(Node.class)));
        assertEquals(2, left.getJSONArray("nodes").size());
        JSONObject derive = node(left, "derivationDetail", "2007");
        JSONObject source = node(left, "derivationSummary", "1003");
        assertData(source, "-1", "800.0000", "61");
        assertEdges(left, derive, sender, source, derive);
        assertRefused(node(shared, "more", null), true);
    }

    @Test
    public void testRightTrace() {
        JSONObject shared = JSON.parseObject(PADataReviewBuilder.init(1L, 1005L, "amount"));
        JSONObject sender = node(shared, "shareSummary", "1004");
        JSONObject right = JSON.parseObject(PADataReviewBuilder.rightTrace(sender.toJavaObject(Node.class)));
        // The sender itself is not returned: only share 2010, a targetMore node and the more node
        // for the other shares.
        assertEquals(3, right.getJSONArray("nodes").size());
        JSONObject share = node(right, "shareDetail", "2010");
        assertEquals(T2, share.getString("detailDatestamp"));
        JSONObject more = node(right, "more", null);
        assertEquals(Arrays.asList("3个分摊", "60.00%", "[2011,2012,2013]"),
                Arrays.asList(more.getString("label"), more.getString("percentage"), more.getString("dataIds")));
        assertEdges(right, sender, share, share, node(right, "targetMore", null), sender, more);

        // Tracing right from share detail 2010 ends at the receiving summary 1005 with the same
        // 370.
        JSONObject summary = JSON.parseObject(PADataReviewBuilder.rightTrace(node(shared, "shareDetail", "2010").toJavaObject(Node.class)));
        assertData(node(summary, "summary", "1005"), T2, "370.0000", null);

        // From 1005's own source step the next step is the allocation share that fed it, traced on to its sender.
        JSONObject own = nodes(shared).get(5);
        JSONObject next = JSON.parseObject(PADataReviewBuilder.rightTrace(own.toJavaObject(Node.class)));
        JSONObject target = node(next, "summary", "1005");
        JSONObject fed = node(next, "shareDetail", "2010");
        JSONObject from = node(next, "shareSummary", "1004");
        assertData(from, T1, "800.0000", "62");
        assertEdges(next, own, target, fed, target, from, fed, node(next, "sourceMore", null), from, from, node(next, "more", null));
        assertRefused(node(shared, "more", null), false);

        // The displayed share cancels the other three: their share is 100 %, not a division by zero.
        DynamicObject displayed = BusinessDataServiceHelper.loadSingle(2010L, "pa_demo_detail");
        // The other shares total 480 (240 + 160 + 80 of 800), so -480 brings the sum of all shares
        // to 0; the more node must still read "100%".
        displayed.set("amount", -480);
        SaveServiceHelper.save(new DynamicObject[]{displayed});
        right = JSON.parseObject(PADataReviewBuilder.rightTrace(sender.toJavaObject(Node.class)));
        assertEquals("100%", node(right, "more", null).getString("percentage"));
    }

    @Test
    public void testBuildShareDetailsBy() {
        JSONObject shared = JSON.parseObject(PADataReviewBuilder.init(1L, 1005L, "amount"));
        JSONObject sender = node(shared, "shareSummary", "1004");
        List<Long> ids = new ArrayList<>(Arrays.asList(2010L));
        // Ids are 2010 plus the first two bundled ids, 2011 and 2012, leaving 2013 for the more
        // node.
        ids.addAll(node(shared, "more", null).getJSONArray("dataIds").toJavaList(Long.class).subList(0, 2));
        JSONObject details = JSON.parseObject(PADataReviewBuilder.buildShareDetailsBy(sender.getString("id"), 1L, ids, "amount", 2010L));
        // Five nodes: trunk share 2010, its summary 1005, shares 2011 and 2012, and one more node;
        // the sender is referenced only by edges.
        assertEquals(5, details.getJSONArray("nodes").size());
        JSONObject trunk = node(details, "shareDetail", "2010");
        JSONObject second = node(details, "shareDetail", "2011");
        assertEquals("30.00%", second.getJSONObject("data").getJSONObject("apportion").getString("ratio"));
        JSONObject more = node(details, "more", null);
        assertEquals(Arrays.asList("1个分摊", "10.00%", "[2013]"),
                Arrays.asList(more.getString("label"), more.getString("percentage"), more.getString("dataIds")));
        assertEdges(details, sender, trunk, trunk, node(details, "summary", "1005"), sender, second,
                sender, node(details, "shareDetail", "2012"), sender, more);
    }

    private static List<JSONObject> nodes(JSONObject trace) {
        return trace.getJSONArray("nodes").toJavaList(JSONObject.class);
    }

    /** The first node with that business type (or, for a more node, that node type) and data id. */
    private static JSONObject node(JSONObject trace, String type, String dataId) {
        for (JSONObject node : nodes(trace)) {
            JSONObject data = node.getJSONObject("data");
            // More nodes carry no data object, so their type comes from the node's own type field;
            // all other nodes use data.typeValue.
            String nodeType = data == null ? node.getString("type") : data.getString("typeValue");
            if (type.equals(nodeType) && (dataId == null || dataId.equals(node.getString("dataId")))) {
                return node;
            }
        }
        // No match fails the test and prints the whole trace.
        throw new AssertionError("no " + type + " node " + dataId + " in " + trace);
    }

    private static void assertData(JSONObject node, String datestamp, String value, String subExecLogId) {
        JSONObject data = node.getJSONObject("data");
        // Comparing the three values as one list shows all of them when any one differs; pass null
        // where no sub-execution log id is expected.
        assertEquals(Arrays.asList(datestamp, value, subExecLogId),
                Arrays.asList(node.getString("detailDatestamp"), data.getString("measureValue"), data.getString("subExecLogId")));
    }

    private static void assertRule(JSONObject node, String title, String detail) {
        JSONArray rules = node.getJSONObject("data").getJSONArray("rules");
        assertEquals(1, rules.size());
        assertEquals(title, rules.getJSONObject(0).getString("title"));
        assertEquals(detail, rules.getJSONObject(0).getString("detail"));
    }

    /** The edges, in order, as source/target node pairs. */
    private static void assertEdges(JSONObject trace, JSONObject... pairs) {
        List<String> expected = new ArrayList<>();
        // Nodes are taken two at a time as source then target, so an even number must be passed.
        for (int i = 0; i < pairs.length; i += 2) {
            expected.add(pairs[i].getString("id") + "->" + pairs[i + 1].getString("id"));
        }
        List<String> actual = new ArrayList<>();
        for (JSONObject edge : trace.getJSONArray("edges").toJavaList(JSONObject.class)) {
            actual.add(edge.getString("source") + "->" + edge.getString("target"));
        }
        assertEquals(expected, actual);
    }

    private static void assertRefused(JSONObject moreNode, boolean left) {
        try {
            Node node = moreNode.toJavaObject(Node.class);
            // A trace that returns fails the test with its output; a refusal must be a
            // KDBizException whose message ends with the node type more.
            fail("traced a more node: " + (left ? PADataReviewBuilder.leftTrace(node) : PADataReviewBuilder.rightTrace(node)));
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("节点类型为 : more"));
        }
    }
}
