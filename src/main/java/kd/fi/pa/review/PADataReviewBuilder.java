/*
 * Builds the trace graph for drilling into analysis-model data and returns it as the string from
 * TraceModel.toData(). Each public entry creates a TraceModel and fills it with Node, MoreNode,
 * SourceMoreNode and TargetMoreNode objects joined by NodeEdge links. init creates a main summary
 * node and runs the left trace. The left trace walks back from a summary to the batch of details
 * that fed it and to the step before. The right trace walks forward from a detail or summary to
 * the next step. Every node's display data comes from createNodeDataInfo, which reads the model,
 * measures, dimensions and share or derivation rules; only the static logger is kept between
 * calls.
 */
package kd.fi.pa.review;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.enums.DataReviewBusinessTypeEnum;
import kd.fi.pa.enums.DataReviewNodeTypeEnum;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.review.dto.PADerivationRuleInfoDTO;
import kd.fi.pa.review.dto.PAShareRuleInfoDTO;
import kd.fi.pa.review.model.ApportionInfo;
import kd.fi.pa.review.model.MoreNode;
import kd.fi.pa.review.model.Node;
import kd.fi.pa.review.model.NodeDataInfo;
import kd.fi.pa.review.model.NodeEdge;
import kd.fi.pa.review.model.NodeRuleInfo;
import kd.fi.pa.review.model.SourceMoreNode;
import kd.fi.pa.review.model.TargetMoreNode;
import kd.fi.pa.review.model.TraceModel;

/**
 * 分析模型 - 数据穿透-构建初始数据
 *
 */
public class PADataReviewBuilder {
    /**
     * Logs, at info level, the serialized trace, each node built by createNode and the inputs of
     * getRatioValue.
     */
    private static final Log logger = LogFactory.getLog(PADataReviewBuilder.class);

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private PADataReviewBuilder() {}


    /**
     * 穿透跟数据初始化
     *
     * @param modelId       模型id
     * @param summaryId     汇总id
     * @param measureNumber 度量number
     * @return 返回穿透数据对象
     */
    public static String init(Long modelId, Long summaryId, String measureNumber) {
        // The stamp returned for this summary and measure becomes the main node's detailDatestamp,
        // which leftTrace parses to pick the batch of details drawn first.
        Long recentlyDetailCreateStampOfSummary = DataReviewHelper.getRecentlyDetailCreateStampOfSummary(modelId, summaryId, measureNumber);
        // The root is a plain SUMMARY node for the given summary id.
        Node node = createNode(modelId, summaryId, measureNumber, recentlyDetailCreateStampOfSummary, DataReviewBusinessTypeEnum.SUMMARY);
        // Only init marks a node as main; leftTrace and rightTrace never set this flag on the
        // nodes they add.
        node.setMain(true);
        TraceModel traceModel = new TraceModel();
        // The main node is added before tracing, so the edges that leftTrace draws toward
        // node.getId() end at a node held by the same model.
        traceModel.addNode(node);
        // Returns quietly if the summary has no details, or none in the node's batch; the result
        // then holds only the main node.
        leftTrace(traceModel, node);

        return traceModel.toData();
    }


    /*----------------------------------------------------- 左追溯部分 ----------------------------------------------------*/

    /**
     * 左追溯 - 初始
     *
     * @param node 节点
     * @return 左追溯数据
     */
    public static String leftTrace(Node node) {
        // The given node is not added to the new model. The result carries only the nodes found
        // behind it, plus edges that point at its id.
        TraceModel traceModel = new TraceModel();
        leftTrace(traceModel, node);
        // toData() runs twice here, once for the log line and once for the returned string.
        logger.info("build ratio data" + traceModel.toData());
        return traceModel.toData();
    }

    /**
     * 右追溯 - 入口
     *
     * @param node 节点
     * @return 右追溯数据
     */
    public static String rightTrace(Node node) {
        // As with leftTrace, only the newly found nodes and the edges leading from the given
        // node's id are returned; the given node itself is not added.
        TraceModel traceModel = new TraceModel();
        rightTrace(traceModel, node);
        return traceModel.toData();
    }


    /**
     * 左追溯
     *
     * @param traceModel 追溯数据模型
     * @param node       节点
     */
    private static void leftTrace(TraceModel traceModel, Node node) {
        // 1.校验传递节点是否允许左追溯
        boolean valid = validationLeftTraceOfNode(node);
        // validationLeftTraceOfNode either returns true or throws, so this branch runs whenever
        // validation passes. Detail, derivation-detail and share-detail nodes are rejected there,
        // so dataId here is read as a summary id.
        if (valid) {
            // These parse the string fields the node carries. A value that is not a decimal long,
            // such as the text null, throws NumberFormatException.
            Long summaryId = Long.parseLong(node.getDataId());
            Long modelId = Long.parseLong(node.getModelId());
            String measureNumber = node.getData().getMeasureNumber();
            // 2.根据汇总字段获取所有明细有序列表
            List<DynamicObject> allOrderlyDetailsOfSummaryId = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, summaryId,
                    measureNumber);
            // A summary with no details leaves the model empty; no exception is raised.
            if (CollectionUtils.isEmpty(allOrderlyDetailsOfSummaryId)) {
                return;
            }
            // 3.根据上一节点明细的批次号获取当前批次明细
            Long currentDetailDatestamp = Long.parseLong(node.getDetailDatestamp());
            // Only details carrying the node's own batch stamp are drawn as its direct sources. If
            // none carry it, the method stops before the earlier step is looked at.
            List<DynamicObject> lastStepDetails = DataReviewHelper.getDetailsByDatestamp(allOrderlyDetailsOfSummaryId, currentDetailDatestamp);
            if (CollectionUtils.isEmpty(lastStepDetails)) {
                return;
            }

            // 4.获取上一步所有汇总
            List<DynamicObject> detailsOfLastSummary = DataReviewHelper.getDetailsOfLastStepSummary(allOrderlyDetailsOfSummaryId,
                    lastStepDetails.get(0).getLong("createstamp"));

            // 5.构建左追溯明细节点
            buildLeftTraceDetailNode(traceModel, node, lastStepDetails);

            // 6.构建左追溯汇总节点
            buildLeftTraceSummaryNode(traceModel, node, detailsOfLastSummary);
        }
    }

    /**
     * 构建左追溯明细节点
     *
     * @param traceModel 追溯数据模型
     * @param node 当前节点
     * @param lastStepDetails 当前批次所有明细
     */
    private static void buildLeftTraceDetailNode(TraceModel traceModel, Node node, List<DynamicObject> lastStepDetails) {
        // The model id, measure and batch stamp come from the node the details feed. The plain,
        // derived and allocated detail nodes below all reuse currentDetailDatestamp instead of
        // each detail's own createstamp.
        Long modelId = Long.parseLong(node.getModelId());
        String measureNumber = node.getData().getMeasureNumber();
        Long currentDetailDatestamp = Long.parseLong(node.getDetailDatestamp());
        // Each detail becomes one node whose edge runs from the detail to node, the
        // source-to-target direction used throughout the left trace. What else is drawn depends on
        // the detail's datastatus.
        for (DynamicObject detail : lastStepDetails) { // 上一步批次明细
            long detailId = detail.getLong("id"); // 上一批次明细id
            // Derived and allocated details get extra nodes for their origin; every other status
            // falls to the default branch and becomes a plain detail node.
            DataStatusEnum dataStatusEnum = DataStatusEnum.getEnumByCode((byte) detail.getInt("datastatus")); // 上一步批次明细数据状态
            switch (dataStatusEnum) {
                // 三种明细分别给不同的节点类型
                case DERIVE: //推导产生的节点
                    // For a derivation detail, the node points at node; the trace then follows
                    // execparentbillid to the parent record the derivation ran on, to show the
                    // summary it was taken from.
                    Node deriveDetailNode = createNode(modelId, detailId, measureNumber, currentDetailDatestamp, DataReviewBusinessTypeEnum.DERIVATION_DETAIL);
                    traceModel.addNode(deriveDetailNode); // 6.1 推导明细节点
                    traceModel.addEdge(new NodeEdge(deriveDetailNode.getId(), node.getId()));

                    // execparentbillid is used below both as the summary id passed to
                    // getAllOrderlyDetailsOfSummaryId and as the data id of the derivation summary
                    // node.
                    long parentIdOfDeriveDetail = detail.getLong("execparentbillid"); // 推导父明细sid
                    long subExecLogIdOfDerive = detail.getLong("subexeclogid");// 推导执行日志子id
                    // 6.2 查询出所有明细
                    List<DynamicObject> allOrderlyDetailsOfDeriveParentId = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId,
                            parentIdOfDeriveDetail, measureNumber);
                    // Finds the parent's OFF_DERIVE row that has the same subexeclogid. Here
                    // datastatus is parsed from its string form with Byte.parseByte, which throws
                    // NumberFormatException on non-numeric text. With no match, only the
                    // derivation detail node remains.
                    DynamicObject offDeriveDetail = allOrderlyDetailsOfDeriveParentId.stream()
                            .filter(dynamicObject -> subExecLogIdOfDerive == dynamicObject.getLong("subexeclogid")
                                    && DataStatusEnum.OFF_DERIVE == DataStatusEnum.getEnumByCode(Byte.parseByte(dynamicObject.getString("datastatus"))))
                            .findFirst().orElse(null);
                    if (offDeriveDetail != null) {
                        // 6.3 上一步所有汇总(父汇总)
                        List<DynamicObject> detailsOfParentDeriveSummary = DataReviewHelper.getDetailsOfLastStepSummary(allOrderlyDetailsOfDeriveParentId, offDeriveDetail.getLong("createstamp"));
                        // The parent summary is drawn only when getDetailsOfLastStepSummary
                        // returns rows for the OFF_DERIVE row's createstamp.
                        if (!CollectionUtils.isEmpty(detailsOfParentDeriveSummary)) {
                            // If any of those rows is neither SOURCE nor imported, the summary
                            // takes the first row's createstamp as its batch and gets a '+'
                            // source-more node. Otherwise it is stamped -1 and gets no expander.
                            boolean existSourceMoreNode = isExistSourceMoreNode(detailsOfParentDeriveSummary);
                            if (existSourceMoreNode) {
                                Node deriveSummaryNode = createNode(modelId, parentIdOfDeriveDetail, measureNumber, detailsOfParentDeriveSummary.get(0).getLong("createstamp"), DataReviewBusinessTypeEnum.DERIVATION_SUMMARY);
                                traceModel.addNode(deriveSummaryNode); // 6.4 推导汇总节点
                                // 6.5.3 推导汇总节点和推导明细节点添加边
                                traceModel.addEdge(new NodeEdge(deriveSummaryNode.getId(), deriveDetailNode.getId()));

                                // The '+' edge points into the summary node, keeping the
                                // source-to-target direction of the other left-trace edges.
                                SourceMoreNode deriveSourceMoreNode = createSourceMoreNode("+"); // 推导全部节点
                                traceModel.addNode(deriveSourceMoreNode);
                                // 6.5.4 推导更多和推导汇总节点添加边
                                traceModel.addEdge(new NodeEdge(deriveSourceMoreNode.getId(), deriveSummaryNode.getId()));
                            } else {
                                // Same summary node as above, but with -1 as its batch and no
                                // expander node.
                                Node deriveSummaryNode = createNode(modelId, parentIdOfDeriveDetail, measureNumber, -1L, DataReviewBusinessTypeEnum.DERIVATION_SUMMARY);
                                traceModel.addNode(deriveSummaryNode); // 6.4 推导汇总节点
                                // 6.5.3 推导汇总节点和推导明细节点添加边
                                traceModel.addEdge(new NodeEdge(deriveSummaryNode.getId(), deriveDetailNode.getId()));
                            }
                        }
                    }
                    break;
                // An allocation detail follows its OFF_ALLOCATE parent row the same way as a
                // derivation. It also draws the other allocations of the same run under the share
                // summary.
                case ALLOCATE: //分摊产生的明细
                    Node allocateDetailNode = createNode(modelId, detailId, measureNumber, currentDetailDatestamp, DataReviewBusinessTypeEnum.SHARE_DETAIL);
                    traceModel.addNode(allocateDetailNode); // 7.1 分摊明细节点
                    traceModel.addEdge(new NodeEdge(allocateDetailNode.getId(), node.getId()));

                    long parentIdOfShareDetail = detail.getLong("execparentbillid"); // 分摊父明细sid
                    long subExecLogIdOfShare = detail.getLong("subexeclogid");// 分摊执行日志子id

                    // 7.1.1所有明细
                    List<DynamicObject> allOrderlyDetailsOfShareParentId = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId,
                            parentIdOfShareDetail, measureNumber);
                    // Same lookup as for derivation, but matching OFF_ALLOCATE. Without a match,
                    // or without earlier rows, the branch breaks after drawing only the allocation
                    // detail node.
                    DynamicObject offShareDetail = allOrderlyDetailsOfShareParentId.stream()
                            .filter(dynamicObject -> subExecLogIdOfShare == dynamicObject.getLong("subexeclogid")
                                    && DataStatusEnum.OFF_ALLOCATE == DataStatusEnum.getEnumByCode(Byte.parseByte(dynamicObject.getString("datastatus"))))
                            .findFirst().orElse(null);

                    if (offShareDetail == null) {
                        break;
                    }
                    // 7.1.2 上一步所有汇总(父汇总)
                    List<DynamicObject> detailsOfParentShareSummary = DataReviewHelper.getDetailsOfLastStepSummary(allOrderlyDetailsOfShareParentId, offShareDetail.getLong("createstamp"));
                    if (CollectionUtils.isEmpty(detailsOfParentShareSummary)) {
                        break;
                    }
                    // As in the derivation branch, this decides between the earlier batch stamp
                    // plus a '+' node, and a -1 stamp with no expander.
                    boolean existSourceMoreNode = isExistSourceMoreNode(detailsOfParentShareSummary);
                    // Declared outside the if, so the sibling code below can link to whichever
                    // summary node was built.
                    Node shareSummaryNode;
                    if (existSourceMoreNode) {
                        // 7.1.3 创建分摊汇总节点
                        shareSummaryNode = createNode(modelId, parentIdOfShareDetail, measureNumber, detailsOfParentShareSummary.get(0).getLong("createstamp"), DataReviewBusinessTypeEnum.SHARE_SUMMARY);
                        // 存储分摊原明细id到数据上
                        shareSummaryNode.getData().setTrunkDetailDataId(allocateDetailNode.getDataId());
                        // Both branches record the traced allocation detail's data id via
                        // setTrunkDetailDataId before adding the summary, whichever stamp the
                        // summary gets.
                        traceModel.addNode(shareSummaryNode);
                        // 7.1.4 分摊汇总节点和分摊明细节点添加边
                        traceModel.addEdge(new NodeEdge(shareSummaryNode.getId(), allocateDetailNode.getId()));

                        // The expander hangs off the summary, with its edge running from '+' into
                        // the share summary node.
                        SourceMoreNode shareSourceMoreNode = createSourceMoreNode("+"); // 分摊全部节点
                        traceModel.addNode(shareSourceMoreNode);
                        // 7.1.5 分摊更多和分摊汇总节点添加边
                        traceModel.addEdge(new NodeEdge(shareSourceMoreNode.getId(), shareSummaryNode.getId()));
                    } else {
                        // 7.1.3 创建分摊汇总节点
                        shareSummaryNode = createNode(modelId, parentIdOfShareDetail, measureNumber, -1L, DataReviewBusinessTypeEnum.SHARE_SUMMARY);
                        // 存储分摊原明细id到数据上
                        shareSummaryNode.getData().setTrunkDetailDataId(allocateDetailNode.getDataId());
                        traceModel.addNode(shareSummaryNode);
                        // 7.1.4 分摊汇总节点和分摊明细节点添加边
                        traceModel.addEdge(new NodeEdge(shareSummaryNode.getId(), allocateDetailNode.getId()));
                    }

                    // 7.1.6 获取其余分摊明细
                    Collection<DynamicObject> otherShareDetailsByExecLogId = DataReviewHelper.getDetailsByExecLogId(modelId, offShareDetail.getLong("execparentbillid"), offShareDetail.getLong("subexeclogid"), measureNumber, DataStatusEnum.ALLOCATE, detailId);
                    // 其余分摊明细不超过2个时逐个显示
                    if (otherShareDetailsByExecLogId.size() <= 2) {
                        // getDetailsByExecLogId receives detailId as its last argument, and the
                        // ratio below adds the traced detail's value separately. Two or fewer
                        // siblings are each drawn as a node; for example, 2 siblings give 2
                        // share-detail nodes.
                        for (DynamicObject shareDetail : otherShareDetailsByExecLogId) {
                            // 7.1.7 创建其余分摊明细节点
                            Node otherShareDetailNode = createNode(modelId,
                                    shareDetail.getLong("id"),
                                    measureNumber,
                                    shareDetail.getLong("createstamp"),
                                    DataReviewBusinessTypeEnum.SHARE_DETAIL);
                            // Sibling edges run from the share summary out to each sibling, the
                            // same direction the right trace uses from a summary to its
                            // allocations.
                            traceModel.addNode(otherShareDetailNode);
                            // 7.1.8 其余分摊汇总节点和其余分摊明细节点添加边
                            traceModel.addEdge(new NodeEdge(shareSummaryNode.getId(), otherShareDetailNode.getId()));

                            // 7.1.9 判断当前分摊明细的汇总是否存在多个明细
                            boolean isExistTargetMoreNode = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, shareDetail.getLong("summaryid"), measureNumber).size() > 1;
                            // A sibling whose own summary holds more than one detail gets a '+'
                            // target-more node after it; a summary with a single detail gets none.
                            if (isExistTargetMoreNode) {
                                TargetMoreNode shareDetailTargetMoreNode = createTargetMoreNode("+");
                                traceModel.addNode(shareDetailTargetMoreNode);
                                traceModel.addEdge(new NodeEdge(otherShareDetailNode.getId(), shareDetailTargetMoreNode.getId()));
                            }
                        }
                    } else {
                        // 计算该笔分摊数据占比
                        BigDecimal otherTotalMeasureValue = otherShareDetailsByExecLogId.stream()
                                .map(dynamicObject -> {
                                    // A null measure value counts as zero, so the sum goes on past
                                    // a missing value.
                                    BigDecimal detailMeasureValue = dynamicObject.getBigDecimal(measureNumber);
                                    return detailMeasureValue != null ? detailMeasureValue : BigDecimal.ZERO;
                                })
                                .reduce(BigDecimal::add)
                                .orElse(BigDecimal.ZERO);

                        // percentage is the siblings' share of the siblings' total plus the traced
                        // detail. Siblings totalling 300 with a traced value of 100 give 300 × 100
                        // / 400 = 75.00, to two places, half-up.
                        BigDecimal percentage;

                        // A zero sibling total gives 0 at once, before the traced detail's value
                        // is read.
                        if (otherTotalMeasureValue.compareTo(BigDecimal.ZERO) == 0) {
                            percentage = BigDecimal.ZERO;
                        } else {
                            BigDecimal lastStepDetailValue = (detail.getBigDecimal(measureNumber) != null) ? detail.getBigDecimal(measureNumber) : BigDecimal.ZERO;
                            BigDecimal sum = lastStepDetailValue.add(otherTotalMeasureValue);
                            // If the traced value cancels the siblings exactly, for example 50
                            // against -50, the sum is zero and 100 is used instead of dividing.
                            if (sum.compareTo(BigDecimal.ZERO) != 0) {
                                percentage = otherTotalMeasureValue.multiply(new BigDecimal("100"))
                                        .divide(sum, 2, BigDecimal.ROUND_HALF_UP);
                            } else {
                                percentage = new BigDecimal("100");
                            }
                        }

                        // The More node keeps the ids of all hidden siblings.
                        List<Long> detailIds = otherShareDetailsByExecLogId.stream()
                                .map(obj -> obj.getLong("id"))
                                .collect(Collectors.toList());

                        // 7.1.10 创建 N个分摊 更多节点
                        MoreNode moreNode = createMoreNode(String.format(ResManager.loadKDString("%s个分摊", "PADataReviewBuilder_3", "fi-pa-business", new Object[0]), detailIds.size()), percentage.toString() + "%", detailIds);
                        // The label fills the localized '%s个分摊' ('%s allocations') pattern with
                        // the sibling count, and the percentage gets a trailing %, e.g. '75.00%'.
                        traceModel.addNode(moreNode);
                        // Hidden siblings hang off the share summary in the same direction as the
                        // visible ones.
                        traceModel.addEdge(new NodeEdge(shareSummaryNode.getId(), moreNode.getId()));
                    }

                    break;
                // 调整和核销等其余状态直接按普通明细绘制
                default:
                    // Any other status, such as adjust or write-off, is drawn as a plain detail
                    // pointing at node, with no further lookups.
                    Node detailNode = createNode(modelId, detailId, measureNumber, currentDetailDatestamp, DataReviewBusinessTypeEnum.DETAIL);
                    traceModel.addNode(detailNode);
                    traceModel.addEdge(new NodeEdge(detailNode.getId(), node.getId()));
            }
        }
    }

    /**
     * 构建左追溯汇总节点
     *
     * @param traceModel 追溯数据模型
     * @param node 当前节点
     * @param detailsOfLastSummary 上一步汇总明细
     */
    private static void buildLeftTraceSummaryNode(TraceModel traceModel, Node node, List<DynamicObject> detailsOfLastSummary) {
        // The node's dataId is reused, so the earlier-step node is the same summary record at an
        // earlier batch, not a different summary.
        Long summaryId = Long.parseLong(node.getDataId());
        Long modelId = Long.parseLong(node.getModelId());
        String measureNumber = node.getData().getMeasureNumber();
        // An empty or null earlier step adds nothing.
        if (CollectionUtils.isEmpty(detailsOfLastSummary)) {
            return;
        }
        // When the earlier step has rows that are neither SOURCE nor imported, the summary takes
        // the first row's createstamp and a '+' node. Otherwise it is stamped -1 and gets no
        // expander.
        boolean existSourceMoreNode = isExistSourceMoreNode(detailsOfLastSummary);
        if (existSourceMoreNode) {
            Node lastSummaryNode = createNode(modelId, summaryId, measureNumber, detailsOfLastSummary.get(0).getLong("createstamp"), DataReviewBusinessTypeEnum.SUMMARY);
            traceModel.addNode(lastSummaryNode);
            // 6.5.3 上一步汇总节点和当前节点添加边
            traceModel.addEdge(new NodeEdge(lastSummaryNode.getId(), node.getId()));

            // 6.5.4 创建全部明细
            SourceMoreNode summarySourceMoreNode = createSourceMoreNode("+");
            traceModel.addNode(summarySourceMoreNode);
            // 6.5.4 全部和继续追溯汇总节点添加边
            traceModel.addEdge(new NodeEdge(summarySourceMoreNode.getId(), lastSummaryNode.getId()));
        } else {
            // 6.5.2 创建继续追溯汇总节点
            Node lastSummaryNode = createNode(modelId, summaryId, measureNumber, -1L, DataReviewBusinessTypeEnum.SUMMARY);
            // With the -1 stamp, a later leftTrace on this node parses -1 as its batch when it
            // looks up details.
            traceModel.addNode(lastSummaryNode);
            // 6.5.3 上一步汇总节点和当前节点添加边
            traceModel.addEdge(new NodeEdge(lastSummaryNode.getId(), node.getId()));
        }
    }

    /*----------------------------------------------------- 右追溯部分 ----------------------------------------------------*/

    /**
     * 右追溯
     */
    private static void rightTrace(TraceModel traceModel, Node node) {
        // validationRightTraceOfNode throws or returns true. Unlike the left check it accepts
        // detail types, which the switch below handles separately.
        boolean valid = validationRightTraceOfNode(node);
        if (valid) {
            Long modelId = Long.parseLong(node.getModelId());
            String measureNumber = node.getData().getMeasureNumber();
            // The node's business type decides whether dataId is a detail id, which is then
            // resolved to its summary, or already a summary id.
            DataReviewBusinessTypeEnum businessTypeEnum = DataReviewBusinessTypeEnum.getEnumByCode(node.getData().getTypeValue()); // 当前业务节点类型
            long summaryId;
            if (DataReviewBusinessTypeEnum.DETAIL == businessTypeEnum || DataReviewBusinessTypeEnum.SHARE_DETAIL == businessTypeEnum || DataReviewBusinessTypeEnum.DERIVATION_DETAIL == businessTypeEnum) {
                // The measure argument is null here because only summaryid is read from this row.
                DynamicObject detailById = DataReviewHelper.getDetailById(modelId, Long.parseLong(node.getDataId()), null);
                summaryId = detailById.getLong("summaryid");
            } else {
                summaryId = Long.parseLong(node.getDataId());
            }
            // 有序明细列表
            List<DynamicObject> allOrderlyDetailsOfSummaryId = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId,
                    summaryId, measureNumber);
            // A summary with no details yields an empty model.
            if (CollectionUtils.isEmpty(allOrderlyDetailsOfSummaryId)) {
                return;
            }
            // 当前明细批次号
            Long currentDetailDatestamp = Long.parseLong(node.getDetailDatestamp());
            // 获取下一步骤明细
            List<DynamicObject> detailsOfNextStepSummary = DataReviewHelper.getDetailsOfNextStepSummary(allOrderlyDetailsOfSummaryId, currentDetailDatestamp);
            // Detail types draw the summary the detail feeds, plus that summary's other inputs.
            // Every other type is handled as a summary and traced into the step after it.
            switch (businessTypeEnum) {
                case DETAIL:
                case SHARE_DETAIL:
                case DERIVATION_DETAIL: { // 当前节点为明细
                    // The summary stays plain SUMMARY unless a next step exists whose last row is
                    // OFF_ALLOCATE or OFF_DERIVE; such a row relabels it as a share or derivation
                    // summary.
                    DataReviewBusinessTypeEnum summaryBusinessTypeEnum = DataReviewBusinessTypeEnum.SUMMARY;
                    boolean isExistTargetMoreNode = false;
                    if (!CollectionUtils.isEmpty(detailsOfNextStepSummary)) {
                        // 1.获取下一步骤明细最后一笔，按其数据状态标注汇总节点类型
                        DynamicObject nextDetail = detailsOfNextStepSummary.get(detailsOfNextStepSummary.size() - 1);
                        // For example, next-step rows ending in OFF_ALLOCATE give SHARE_SUMMARY.
                        // Rows ending in any other status keep SUMMARY but still lead to the '+'
                        // node.
                        DataStatusEnum nextDetailDataStatus = DataStatusEnum.getEnumByCode((byte) nextDetail.getInt("datastatus"));
                        switch (nextDetailDataStatus) {
                            case OFF_ALLOCATE:
                                summaryBusinessTypeEnum = DataReviewBusinessTypeEnum.SHARE_SUMMARY; // 分摊汇总
                                break;
                            case OFF_DERIVE:
                                summaryBusinessTypeEnum = DataReviewBusinessTypeEnum.DERIVATION_SUMMARY; // 推导汇总
                                break;
                            default:
                                break;
                        }
                        // Any next step, whatever its status, marks the summary as having more to
                        // trace to the right.
                        isExistTargetMoreNode = true;
                    }
                    // 3. 构建一个当前节点广播的汇总节点
                    Node summaryNodeByRightTrace = createNode(
                            modelId,
                            summaryId,
                            measureNumber,
                            currentDetailDatestamp,
                            summaryBusinessTypeEnum);
                    // The summary node reuses currentDetailDatestamp, so createNodeDataInfo sums
                    // this batch's details together with the rows getDetailsOfLastStepSummary
                    // returns for it.
                    traceModel.addNode(summaryNodeByRightTrace);
                    // 4.当前节点 -> 汇总节点添加边
                    traceModel.addEdge(new NodeEdge(node.getId(), summaryNodeByRightTrace.getId()));

                    if (isExistTargetMoreNode) {
                        // 追加一个更多节点
                        TargetMoreNode targetMoreNode = createTargetMoreNode("+");
                        traceModel.addNode(targetMoreNode); // 穿透更多
                        // The target-more edge runs from the summary to '+', the rightward
                        // direction.
                        traceModel.addEdge(new NodeEdge(summaryNodeByRightTrace.getId(), targetMoreNode.getId()));
                    }

                    // 5.获取当前汇总节点同一批次非自身的其余所有明细，构建对应广播
                    List<DynamicObject> otherDetailsByBatch = DataReviewHelper.getDetailsByDatestamp(allOrderlyDetailsOfSummaryId, currentDetailDatestamp)
                            .stream()
                            .filter(detail -> detail.getLong("id") != Long.parseLong(node.getDataId())) // 非排除自身的其余数据
                            .collect(Collectors.toList());
                    // Other details of the same batch, with the traced detail excluded by id, are
                    // drawn as further sources through the left-trace builder. Their derivation or
                    // allocation parents come along with them.
                    if (!CollectionUtils.isEmpty(otherDetailsByBatch)) {
                        buildLeftTraceDetailNode(traceModel, summaryNodeByRightTrace, otherDetailsByBatch);
                    }

                    // 6.获取上一批次的汇总数据，构建对应的广播
                    List<DynamicObject> detailsOfLastStepSummary = DataReviewHelper.getDetailsOfLastStepSummary(allOrderlyDetailsOfSummaryId, currentDetailDatestamp);
                    // The earlier-step summary is also added, so a right trace from a detail shows
                    // what came before it as well as beside it; an empty earlier step adds
                    // nothing.
                    buildLeftTraceSummaryNode(traceModel, summaryNodeByRightTrace, detailsOfLastStepSummary);
                    break;
                }
                // For a summary, the last row of the next step decides what follows. With no next
                // step the trace ends with an empty model.
                default: // 当前节点为汇总
                    if (CollectionUtils.isEmpty(detailsOfNextStepSummary)) {
                        return; // 无下一步骤明细，无需右追溯
                    }
                    // 1.获取下一步明细汇总最后一笔
                    DynamicObject nextDetailInDefault = detailsOfNextStepSummary.get(detailsOfNextStepSummary.size() - 1);
                    // 2.根据该明细的数据状态分别处理
                    DataStatusEnum nextDetailInDefaultDataStatus = DataStatusEnum.getEnumByCode((byte) nextDetailInDefault.getInt("datastatus"));
                    // DERIVE, ALLOCATE, ADJUST and WRITE_OFF rows lead to the summary that row
                    // belongs to. OFF_ALLOCATE, OFF_DERIVE and OFF_ADJUST rows lead to the
                    // ALLOCATE, DERIVE or ADJUST detail sharing the row's execution log. Any other
                    // status throws.
                    switch (nextDetailInDefaultDataStatus) {
                        case DERIVE: // 推导
                        case ALLOCATE: // 分摊
                        case ADJUST: // 调整
                        case WRITE_OFF: // 核销
                            boolean isExistTargetMoreNodeInDefaultCase = false;
                            DataReviewBusinessTypeEnum summaryBusinessTypeEnumInDefaultCase = DataReviewBusinessTypeEnum.SUMMARY;
                            // More than one next-step row adds a '+' node, and the target
                            // summary's type comes from the second-to-last row. For example, rows
                            // [OFF_DERIVE, DERIVE] make the DERIVE row's summary a
                            // DERIVATION_SUMMARY with a '+' node.
                            if (detailsOfNextStepSummary.size() > 1) {
                                isExistTargetMoreNodeInDefaultCase = true;
                                DynamicObject nextSecondDetail = detailsOfNextStepSummary.get(detailsOfNextStepSummary.size() - 2); // 下一步骤汇总明细
                                DataStatusEnum nextSecondDetailDataStatus = DataStatusEnum.getEnumByCode((byte) nextSecondDetail.getInt("datastatus"));
                                // 2.判断下一步骤下次出现汇总的数据状态，如果是推导和分摊则需将对应的下一步骤汇总节点特殊标注
                                switch (nextSecondDetailDataStatus) {
                                    case OFF_ALLOCATE:
                                        summaryBusinessTypeEnumInDefaultCase = DataReviewBusinessTypeEnum.SHARE_SUMMARY; // 分摊汇总
                                        break;
                                    case OFF_DERIVE:
                                        summaryBusinessTypeEnumInDefaultCase = DataReviewBusinessTypeEnum.DERIVATION_SUMMARY; // 推导汇总
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // 3.构建一个当前节点广播的汇总节点
                            Node summaryNodeByRightTraceCase = createNode(modelId,
                                    nextDetailInDefault.getLong("summaryid"),
                                    measureNumber,
                                    nextDetailInDefault.getLong("createstamp"),
                                    summaryBusinessTypeEnumInDefaultCase);
                            // The target summary uses the matched row's own summaryid and
                            // createstamp, not the clicked node's.
                            traceModel.addNode(summaryNodeByRightTraceCase);
                            // 4.当前节点 -> 汇总节点添加边
                            traceModel.addEdge(new NodeEdge(node.getId(), summaryNodeByRightTraceCase.getId()));

                            if (isExistTargetMoreNodeInDefaultCase) {
                                // 追加一个更多节点
                                TargetMoreNode targetMoreNodeInDefaultCase = createTargetMoreNode("+");
                                traceModel.addNode(targetMoreNodeInDefaultCase); // 穿透更多
                                traceModel.addEdge(new NodeEdge(summaryNodeByRightTraceCase.getId(), targetMoreNodeInDefaultCase.getId()));
                            }

                            // 5.构建当前所匹配到最小明细；推导、分摊明细同时左追溯到其来源汇总
                            buildLeftTraceDetailNode(traceModel, summaryNodeByRightTraceCase, Collections.singletonList(nextDetailInDefault));
                            // Passing only the matched row draws it as a source of the new
                            // summary. For DERIVE or ALLOCATE rows this also adds their parent
                            // summaries and, for allocations, their siblings.
                            break;
                        case OFF_ALLOCATE:
                            // 3 获取分摊执行日志子id和父明细id
                            long subExecLogIdOfShare = nextDetailInDefault.getLong("subexeclogid");// 分摊执行日志子id
                            // The OFF_ALLOCATE row's execparentbillid and subexeclogid select the
                            // allocation run. The five-argument lookup below, unlike the left
                            // trace's, passes no detail id.
                            long exeParentIdOfShare = nextDetailInDefault.getLong("execparentbillid"); // 分摊父明细sid
                            // 4 获取当前明细对应明细
                            Collection<DynamicObject> shareDetailsByExecLogId = DataReviewHelper.getDetailsByExecLogId(modelId, exeParentIdOfShare, subExecLogIdOfShare, measureNumber, DataStatusEnum.ALLOCATE);
                            // Up to three allocations are each drawn from the clicked summary.
                            // With more, only the first is drawn and the rest go into one More
                            // node; for example, 5 allocations give 1 detail node and a More node
                            // labelled with 4.
                            if (shareDetailsByExecLogId.size() <= 3) {
                                for (DynamicObject shareDetail : shareDetailsByExecLogId) {
                                    // 6.1 创建分摊明细
                                    Node shareDetailNode = createNode(
                                            modelId,
                                            shareDetail.getLong("id"),
                                            measureNumber,
                                            shareDetail.getLong("createstamp"),
                                            DataReviewBusinessTypeEnum.SHARE_DETAIL);
                                    traceModel.addNode(shareDetailNode);
                                    traceModel.addEdge(new NodeEdge(node.getId(), shareDetailNode.getId()));

                                    // 6.2 判断当前分摊明细的汇总是否存在多个明细
                                    boolean isExistTargetMoreNode = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, shareDetail.getLong("summaryid"), measureNumber).size() > 1;
                                    // Each drawn allocation whose summary holds more than one
                                    // detail gets a '+' target-more node.
                                    if (isExistTargetMoreNode) {
                                        // 追加一个更多节点
                                        TargetMoreNode shareDetailTargetMoreNode = createTargetMoreNode("+");
                                        traceModel.addNode(shareDetailTargetMoreNode); // 分摊更多
                                        traceModel.addEdge(new NodeEdge(shareDetailNode.getId(), shareDetailTargetMoreNode.getId()));
                                    }
                                }
                            } else {
                                // 选取第一笔分摊明细显示
                                DynamicObject shareDetailInDisplay = shareDetailsByExecLogId.stream().findFirst().get();
                                // 6.1 创建分摊明细
                                Node shareDetailNode = createNode(
                                        modelId,
                                        shareDetailInDisplay.getLong("id"),
                                        measureNumber,
                                        shareDetailInDisplay.getLong("createstamp"),
                                        DataReviewBusinessTypeEnum.SHARE_DETAIL);
                                traceModel.addNode(shareDetailNode);
                                traceModel.addEdge(new NodeEdge(node.getId(), shareDetailNode.getId()));

                                // 6.2 判断当前分摊明细的汇总是否存在多个明细
                                boolean isExistTargetMoreNode = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, shareDetailInDisplay.getLong("summaryid"), measureNumber).size() > 1;
                                if (isExistTargetMoreNode) {
                                    // 追加一个更多节点
                                    TargetMoreNode shareDetailTargetMoreNode = createTargetMoreNode("+");
                                    traceModel.addNode(shareDetailTargetMoreNode); // 分摊更多
                                    traceModel.addEdge(new NodeEdge(shareDetailNode.getId(), shareDetailTargetMoreNode.getId()));
                                }

                                // 计算该笔分摊数据占比
                                BigDecimal otherTotalMeasureValue = shareDetailsByExecLogId.stream()
                                        .filter(dynamicObject -> shareDetailInDisplay.getLong("id") != dynamicObject.getLong("id")) // 排除当前显示的分摊明细
                                        .map(dynamicObject -> {
                                            // A null measure value counts as zero in the total of
                                            // the hidden allocations.
                                            BigDecimal detailMeasureValue = dynamicObject.getBigDecimal(measureNumber);
                                            return detailMeasureValue != null ? detailMeasureValue : BigDecimal.ZERO;
                                        })
                                        .reduce(BigDecimal::add)
                                        .orElse(BigDecimal.ZERO);

                                // Worked example: a displayed value of 50 and others totalling 150
                                // give 150 × 100 / 200 = 75.00, shown as '75.00%' on the More
                                // node.
                                BigDecimal percentage;

                                // Others summing to zero give 0 without reading the displayed
                                // value.
                                if (otherTotalMeasureValue.compareTo(BigDecimal.ZERO) == 0) {
                                    percentage = BigDecimal.ZERO;
                                } else {
                                    BigDecimal shareDetailInDisplayValue = (shareDetailInDisplay.getBigDecimal(measureNumber) != null) ? shareDetailInDisplay.getBigDecimal(measureNumber) : BigDecimal.ZERO;
                                    BigDecimal sum = shareDetailInDisplayValue.add(otherTotalMeasureValue);
                                    if (sum.compareTo(BigDecimal.ZERO) != 0) {
                                        percentage = otherTotalMeasureValue.multiply(new BigDecimal("100"))
                                                .divide(sum, 2, BigDecimal.ROUND_HALF_UP);
                                    } else {
                                        // The displayed detail exactly cancels the others, so 100 is
                                        // shown instead of dividing by zero.
                                        percentage = new BigDecimal("100");
                                    }
                                }

                                // The ids leave out the displayed allocation using the same id
                                // filter as the total.
                                List<Long> detailIds = shareDetailsByExecLogId.stream()
                                        .filter(dynamicObject -> shareDetailInDisplay.getLong("id") != dynamicObject.getLong("id")) // 排除当前显示的分摊明细
                                        .map(obj -> obj.getLong("id"))
                                        .collect(Collectors.toList());

                                // 6.10 创建 N个分摊 更多节点
                                MoreNode moreNode = createMoreNode(String.format(ResManager.loadKDString("%s个分摊", "PADataReviewBuilder_3", "fi-pa-business", new Object[0]), detailIds.size()), percentage.toString() + "%", detailIds);
                                // Like the percentage, the count in the label and the id list cover
                                // only the details not displayed.
                                traceModel.addNode(moreNode);
                                // The More node hangs off the clicked summary, the same as the
                                // individual allocation nodes.
                                traceModel.addEdge(new NodeEdge(node.getId(), moreNode.getId()));
                            }
                            break;
                        // Only the first DERIVE detail of the derivation run is drawn; if none is
                        // found, a KDBizException is thrown.
                        case OFF_DERIVE:
                            // 3.获取推导子id和父明细id
                            long subExecLogIdOfDerive = nextDetailInDefault.getLong("subexeclogid");// 推导执行日志子id
                            long execParentIdOfDerive = nextDetailInDefault.getLong("execparentbillid"); // 推导父明细sid
                            // 4 获取推导明细
                            DynamicObject deriveDetail = DataReviewHelper.getDetailsByExecLogId(modelId, execParentIdOfDerive, subExecLogIdOfDerive, measureNumber, DataStatusEnum.DERIVE)
                                    .stream()
                                    .findFirst().orElseThrow(() -> new KDBizException(ResManager.loadKDString("推导操作明细数据不存在", "PADataReviewBuilder_4", "fi-pa-business", new Object[0])));

                            // 5.1 创建推导明细
                            Node deriveDetailNode = createNode(modelId,
                                    deriveDetail.getLong("id"),
                                    measureNumber,
                                    deriveDetail.getLong("createstamp"),
                                    DataReviewBusinessTypeEnum.DERIVATION_DETAIL);
                            traceModel.addNode(deriveDetailNode);
                            traceModel.addEdge(new NodeEdge(node.getId(), deriveDetailNode.getId()));

                            // 5.2 判断当前推导明细的汇总是否存在多个明细
                            boolean isExistTargetMoreNode = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, deriveDetail.getLong("summaryid"), measureNumber).size() > 1;
                            // A '+' is added when the derived detail's summary holds more than one
                            // detail.
                            if (isExistTargetMoreNode) {
                                // 追加一个更多节点
                                TargetMoreNode deriveDetailTargetMoreNode = createTargetMoreNode("+");
                                traceModel.addNode(deriveDetailTargetMoreNode); // 推导更多
                                traceModel.addEdge(new NodeEdge(deriveDetailNode.getId(), deriveDetailTargetMoreNode.getId()));
                            }

                            break;
                        // For an adjustment, the first ADJUST detail of the run is drawn as a
                        // plain DETAIL node. If it is missing, the exception message carries the
                        // sub execution log id.
                        case OFF_ADJUST:
                            // 3.获取调整子id和父明细id
                            long subExecLogIdOfAdjust = nextDetailInDefault.getLong("subexeclogid");// 调整执行日志子id
                            long execParentIdOfAdjust = nextDetailInDefault.getLong("execparentbillid"); // 调整父明细id
                            // 4 获取调整明细
                            DynamicObject adjustDetail = DataReviewHelper.getDetailsByExecLogId(modelId, execParentIdOfAdjust, subExecLogIdOfAdjust, measureNumber, DataStatusEnum.ADJUST)
                                    .stream()
                                    .findFirst().orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("当前调整单不存在,调整执行日志id为 : %s", "PADataReviewBuilder_5", "fi-pa-business", new Object[0]), subExecLogIdOfAdjust)));
                            // 5.1 创建调整明细
                            Node adjustDetailNode = createNode(modelId,
                                    adjustDetail.getLong("id"),
                                    measureNumber,
                                    adjustDetail.getLong("createstamp"),
                                    DataReviewBusinessTypeEnum.DETAIL);
                            traceModel.addNode(adjustDetailNode);
                            traceModel.addEdge(new NodeEdge(node.getId(), adjustDetailNode.getId()));

                            // 5.2 判断当前调整明细的汇总是否存在多个明细
                            boolean isExistTargetMoreNodeInAdjust = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, adjustDetail.getLong("summaryid"), measureNumber).size() > 1;
                            if (isExistTargetMoreNodeInAdjust) {
                                // 追加一个更多节点
                                TargetMoreNode adjustDetailTargetMoreNode = createTargetMoreNode("+");
                                traceModel.addNode(adjustDetailTargetMoreNode); // 调整更多
                                traceModel.addEdge(new NodeEdge(adjustDetailNode.getId(), adjustDetailTargetMoreNode.getId()));
                            }
                            break;
                        // A last next-step row with a status not listed above cannot be traced
                        // right and throws with its code.
                        default:
                            throw new KDBizException(String.format(ResManager.loadKDString("右追溯不支持当前明细节点业务类型 : %s", "PADataReviewBuilder_6", "fi-pa-business", new Object[0]), nextDetailInDefaultDataStatus.getCode()));
                    }
                    break;
            }
        }
    }

    /**
     * 校验是否允许进行右追溯
     *
     * @param node 当前点击节点
     * @return 是否执行
     */
    private static boolean validationRightTraceOfNode(Node node) {
        // Only NODE-type nodes may be traced, so more-nodes and other kinds throw. The method
        // returns true or throws; it never returns false.
        DataReviewNodeTypeEnum nodeTypeEnum = DataReviewNodeTypeEnum.getEnumByCode(node.getType());
        if (DataReviewNodeTypeEnum.NODE != nodeTypeEnum) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前节点类型不支持左追溯,节点类型为 : %s", "PADataReviewBuilder_7", "fi-pa-business", new Object[0]), nodeTypeEnum.getCode())); // 非普通节点不支持追溯
        }
        NodeDataInfo data = node.getData();
        // A node without data cannot be traced, because both traces read the measure and the
        // business type from it.
        if (data == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("节点数据信息不能为空,模型表数据id为 : %s", "PADataReviewBuilder_8", "fi-pa-business", new Object[0]), node.getDataId())); // 节点数据丢失
        }
        return true;
    }

    /**
     * 是否存在全部节点
     *
     * @param detailsOfLastStepSummary 前一步骤汇总明细
     * @return 是否
     */
    private static boolean isExistSourceMoreNode(List<DynamicObject> detailsOfLastStepSummary) {
        // True when any earlier-step row is neither SOURCE status nor imported; callers then stamp
        // the summary with that step's batch and add a '+' source-more node. An empty list yields
        // false.
        return detailsOfLastStepSummary.stream().anyMatch(dynamicObject -> {
            // A row counts as imported unless importbatch equals the empty string exactly, so a
            // null importbatch is also treated as imported.
            boolean isImportDetail = !"".equals(dynamicObject.getString("importbatch"));
            boolean isSourceDetail = DataStatusEnum.SOURCE == DataStatusEnum.getEnumByCode((byte) dynamicObject.getInt("datastatus"));
            return !isSourceDetail && !isImportDetail;
        });
    }


    /*----------------------------------------------------- 创建公用 ----------------------------------------------------*/


    private static SourceMoreNode createSourceMoreNode(String label) {
        // 6.3 创建全部明细
        SourceMoreNode sourceMoreNode = new SourceMoreNode();
        // Each call draws a fresh global id, so every expander node is distinct, even under the
        // same summary twice.
        sourceMoreNode.setId(String.valueOf(DB.genGlobalLongId()));
        sourceMoreNode.setLabel(label);
        return sourceMoreNode;
    }

    private static TargetMoreNode createTargetMoreNode(String label) {
        TargetMoreNode targetMoreNode = new TargetMoreNode();
        targetMoreNode.setId(String.valueOf(DB.genGlobalLongId()));
        targetMoreNode.setLabel(label);
        return targetMoreNode;
    }

    /**
     * Holds the label, the percentage text and the ids of the details the node stands for.
     */
    private static MoreNode createMoreNode(String label, String percentage, List<Long> dataIds) {
        MoreNode moreNode = new MoreNode();
        moreNode.setId(String.valueOf(DB.genGlobalLongId()));
        moreNode.setLabel(label);
        moreNode.setDataIds(dataIds);
        moreNode.setPercentage(percentage);
        return moreNode;
    }


    /**
     * 制造对象实例
     *
     * @param modelId           模型id
     * @param dataId            数据id
     * @param measureNumber     度量number
     * @param datestamp         批次时间
     * @param businessTypeEnum 业务节点类型
     * @return 节点
     */
    private static Node createNode(Long modelId, Long dataId, String measureNumber, Long datestamp, DataReviewBusinessTypeEnum businessTypeEnum) {
        // The node id is a fresh global id, separate from dataId, so the same record can appear as
        // several nodes, e.g. one summary at two batches.
        Node node = new Node();
        node.setId(String.valueOf(DB.genGlobalLongId()));
        node.setModelId(String.valueOf(modelId));
        node.setDataId(String.valueOf(dataId));
        // The stamp is stored as text, and the traces parse it back with Long.parseLong; a -1 from
        // a caller is stored as '-1'.
        node.setDetailDatestamp(String.valueOf(datestamp));
        // Building the data runs cache and database lookups for every node, and throws if the
        // analysis model is missing.
        node.setData(createNodeDataInfo(modelId, dataId, datestamp, measureNumber, businessTypeEnum));
        logger.info("build ratio node" + node.toString());
        return node;
    }

    /**
     * 获取最新的分摊和推导的子执行日志id
     */
    private static String getSubExecLogId(Long modelId, Long dataId, String measureNumber, Long datestamp, DataReviewBusinessTypeEnum businessTypeEnum) {
        // Only derivation and share summaries look for a sub execution log id; every other type
        // returns the empty string.
        if (businessTypeEnum == DataReviewBusinessTypeEnum.DERIVATION_SUMMARY || businessTypeEnum == DataReviewBusinessTypeEnum.SHARE_SUMMARY) {
            // 根据汇总字段获取所有明细有序列表
            List<DynamicObject> allOrderlyDetailsOfSummaryId = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, dataId, measureNumber);
            // Keeps the next-step rows that are OFF_ALLOCATE or OFF_DERIVE and returns the
            // subexeclogid of the last one as text.
            List<DynamicObject> offDetails = DataReviewHelper.getDetailsOfNextStepSummary(allOrderlyDetailsOfSummaryId, datestamp).stream()
                    .filter(dynamicObject -> DataStatusEnum.OFF_ALLOCATE == DataStatusEnum.getEnumByCode(Byte.parseByte(dynamicObject.getString("datastatus"))) || DataStatusEnum.OFF_DERIVE == DataStatusEnum.getEnumByCode(Byte.parseByte(dynamicObject.getString("datastatus")))).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(offDetails)) {
                return offDetails.get(offDetails.size() - 1).getString("subexeclogid");
            }
        }
        return "";

    }

    /**
     * 构造节点规则信息
     */
    private static List<NodeRuleInfo> createNodeRulesInfo(Long modelId, Long dataId, Long datestamp, String measureNumber, DataReviewBusinessTypeEnum businessTypeEnum) {
        // 1.查询分析模型
        DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        // The model is loaded only to confirm it exists; a missing model throws before any rule
        // lookup.
        if (anaModel == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型不存在,模型id为 : %s", "PADataReviewBuilder_10", "fi-pa-business", new Object[0]), modelId));
        }
        // At most one entry is added, for a derivation or share summary that has a next step;
        // every other case returns an empty list.
        List<NodeRuleInfo> nodeRuleInfos = new ArrayList<>(1);
        // 2.根据汇总字段获取所有明细有序列表
        List<DynamicObject> allOrderlyDetailsOfSummaryId = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, dataId, measureNumber);
        // 3.获取下一步骤明细
        List<DynamicObject> detailsOfNextStepSummary = DataReviewHelper.getDetailsOfNextStepSummary(allOrderlyDetailsOfSummaryId, datestamp);
        if (!CollectionUtils.isEmpty(detailsOfNextStepSummary)) {
            // The last next-step row's subexeclogid selects the rule, whatever that row's status.
            DynamicObject detailOfNextStep = detailsOfNextStepSummary.get(detailsOfNextStepSummary.size() - 1);
            long subExecLogId = detailOfNextStep.getLong("subexeclogid");
            // 4.判断明细对应的是推导还是分摊,查询出对应推导/分摊的规则
            switch (businessTypeEnum) {
                case DERIVATION_SUMMARY: // 查询推导规则
                    // 获取推导规则
                    PADerivationRuleInfoDTO derivationRuleInfoDTO = DataReviewHelper.getDerivationRuleInfoByExeLogId(subExecLogId);
                    // The title is the localized name of the pa_derivationrule.derivationmode
                    // combo item whose value equals the rule's mode type; no match gives an empty
                    // title.
                    DerivationTypeEnum derivationModeEnum = derivationRuleInfoDTO.getDerivationModeEnum();
                    LocaleString derivationTypeName = ((ComboProp) EntityMetadataCache.getDataEntityType("pa_derivationrule").getProperty("derivationmode")).getComboItems().stream()
                            .filter(valueMapItem -> derivationModeEnum.getType().equals(valueMapItem.getValue()))
                            .map(ValueMapItem::getName)
                            .findFirst()
                            .orElse(null);
                    String derivationTitle = derivationTypeName == null ? "" : derivationTypeName.toString();
                    // The text lists the source dimension names, an arrow, then the target names,
                    // e.g. 'Org,Product → Customer'. An empty side shows the localized 无 ('none')
                    // text.
                    String derivationRuleDetail = joinDimensionNameListByComma(derivationRuleInfoDTO.getSourceDimensionList()) + " → " + joinDimensionNameListByComma(derivationRuleInfoDTO.getTargetDimensionList());
                    nodeRuleInfos.add(new NodeRuleInfo(derivationTitle, derivationRuleDetail));
                    break;
                case SHARE_SUMMARY: // 查询分摊规则
                    PAShareRuleInfoDTO shareRuleInfoDTO = DataReviewHelper.getShareRuleInfoByExeLogId(subExecLogId);
                    ShareTypeEnum shareTypeEnum = shareRuleInfoDTO.getShareTypeEnum();
                    // The same title lookup is done on pa_sharerulenew.receiverule for the share
                    // type.
                    LocaleString shareTypeName = ((ComboProp) EntityMetadataCache.getDataEntityType("pa_sharerulenew").getProperty("receiverule")).getComboItems().stream()
                            .filter(valueMapItem -> shareTypeEnum.getType().equals(valueMapItem.getValue()))
                            .map(ValueMapItem::getName)
                            .findFirst()
                            .orElse(null);
                    String shareTitle = (shareTypeName == null) ? "" : shareTypeName.toString();
                    // Only item1 of each receive-dimension tuple, the dimension object, is kept.
                    List<DynamicObject> receiveDimensions = shareRuleInfoDTO.getReceiveDimensionInfos().stream()
                            .map(t -> t.item1)
                            .collect(Collectors.toList());
                    // The detail text fills the localized 按%s接收 ('receive by %s') pattern with the
                    // receive dimension names.
                    nodeRuleInfos.add(new NodeRuleInfo(shareTitle, String.format(ResManager.loadKDString("按%s接收", "PADataReviewBuilder_11", "fi-pa-business", new Object[0]), joinDimensionNameListByComma(new ArrayList<>(receiveDimensions)))));
                    break;
                default:
                    break;
            }
        }
        return nodeRuleInfos;
    }

    /**
     * 拼接维度名
     */
    private static String joinDimensionNameListByComma(List<DynamicObject> dimensionList) {
        // An empty list gives the localized 无 text instead of an empty string.
        if (CollectionUtils.isEmpty(dimensionList)) {
            return ResManager.loadKDString("无", "PADataReviewBuilder_2", "fi-pa-business", new Object[0]);
        }
        // Names are joined with a plain comma and no space, e.g. 'Org,Product'.
        return dimensionList.stream().map(obj -> obj.getString("name")).collect(Collectors.joining(","));
    }


    /**
     * 构造节点数据信息
     *
     * @param modelId           模型id
     * @param dataId            数据id
     * @param datestamp         批次时间
     * @param measureNumber     度量number
     * @param businessTypeEnum 业务节点类型
     * @return 节点数据信息
     */
    private static NodeDataInfo createNodeDataInfo(Long modelId, Long dataId, Long datestamp, String measureNumber, DataReviewBusinessTypeEnum businessTypeEnum) {
        // 1.查询分析模型
        DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        // A missing model throws before any detail or summary query.
        if (anaModel == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("分析模型不存在,模型id为 : %s", "PADataReviewBuilder_10", "fi-pa-business", new Object[0]), modelId));
        }
        NodeDataInfo nodeDataInfo = new NodeDataInfo();
        // Detail types read one detail row, and summary types sum detail rows. No case sets
        // anything for other types.
        switch (businessTypeEnum) {
            case DETAIL:
            case DERIVATION_DETAIL:
            case SHARE_DETAIL: {
                // The detail is fetched with the measure so its value can be read. The value is
                // scaled to four places, half-up, e.g. 12.5 becomes '12.5000', and a null value
                // counts as zero.
                DynamicObject modelData = DataReviewHelper.getDetailById(modelId, dataId, measureNumber); // 获取明细数据
                // 1.数据值
                BigDecimal measureValue = modelData.getBigDecimal(measureNumber) != null ? modelData.getBigDecimal(measureNumber) : BigDecimal.ZERO;
                nodeDataInfo.setMeasureNumber(measureNumber);
                // The measure name comes from the model's measure_entry whose measure number
                // equals measureNumber; no match gives an empty name.
                String measureName = anaModel.getDynamicObjectCollection("measure_entry").stream()
                        .map(dynamicObject -> dynamicObject.getDynamicObject("measure"))
                        .filter(dynamicObject -> measureNumber.equals(dynamicObject.getString("number")))
                        .map(dynamicObject -> dynamicObject.getString("name"))
                        .findFirst().orElse("");
                nodeDataInfo.setMeasureName(measureName);
                nodeDataInfo.setMeasureValue(measureValue.setScale(4, BigDecimal.ROUND_HALF_UP).toString());
                nodeDataInfo.setTypeValue(businessTypeEnum.getCode());
                // type holds the localized 明细 ('detail') label, while typeValue holds the enum
                // code that the traces read back.
                nodeDataInfo.setType(ResManager.loadKDString("明细", "PADataReviewBuilder_1", "fi-pa-business", new Object[0]));
                // 2.所属组织及科目
                Map<DimensionNecessityEnum, DynamicObject> dimensionNecessityMap = DataReviewHelper.getDimensionNecessityMap(anaModel);
                // The ORG entry is dereferenced without a check, so the model must define an org
                // dimension and the row must hold a value for it. The account dimension may be
                // absent.
                String orgDimensionNumber = dimensionNecessityMap.get(DimensionNecessityEnum.ORG).getString("number");
                nodeDataInfo.setOrg(modelData.getDynamicObject(orgDimensionNumber).getString("name"));
                DynamicObject accountDimension = dimensionNecessityMap.get(DimensionNecessityEnum.ACCOUNT);
                if (accountDimension != null) {
                    String accountDimensionNumber = accountDimension.getString("number");
                    // An account dimension sourced from bd_accountview shows fullname; any other
                    // source shows name. A missing account value shows an empty string.
                    String accountDimensionSourceNumber = accountDimension.getString("dimensionsource.number");
                    DynamicObject accountDy = modelData.getDynamicObject(accountDimensionNumber); // 科目
                    if ("bd_accountview".equals(accountDimensionSourceNumber)) {
                        nodeDataInfo.setAccount(accountDy == null ? "" : accountDy.getString("fullname"));
                    } else {
                        nodeDataInfo.setAccount(accountDy == null ? "" : accountDy.getString("name"));
                    }
                }
                // 3.处理分摊推导差异信息
                switch (businessTypeEnum) {
                    // Only share and derivation details get apportion info; DETAIL has no case
                    // here and leaves it unset.
                    case SHARE_DETAIL:
                        // 获取子执行日志id
                        long subExecLogId = modelData.getLong("subexeclogid");
                        // 获取分摊规则
                        PAShareRuleInfoDTO shareRuleInfoDTO = DataReviewHelper.getShareRuleInfoByExeLogId(subExecLogId);
                        List<DynamicObject> receiveDimensions = shareRuleInfoDTO.getReceiveDimensionInfos().stream()
                                .map(t -> t.item1)
                                .collect(Collectors.toList());
                        // The first receive dimension other than the org dimension is shown as
                        // 'name：value', e.g. 'Product：P1'. If org is the only one, the text stays
                        // empty.
                        DynamicObject firstReceiveDimensionButOrg = receiveDimensions.stream()
                                .filter(dynamicObject -> !orgDimensionNumber.equals(dynamicObject.getString("number")))
                                .findFirst()
                                .orElse(null);
                        String shareApportionDimension = "";
                        if (firstReceiveDimensionButOrg != null) {
                            String firstReceiveDimensionName = firstReceiveDimensionButOrg.getString("name");
                            String firstReceiveDimensionValue = DataReviewHelper.translateDataValueToDimensionValue(firstReceiveDimensionButOrg, modelData);
                            shareApportionDimension = String.format("%1$s：%2$s", firstReceiveDimensionName, firstReceiveDimensionValue);
                        }
                        // 如果是比例分摊/系数分摊,获取比例
                        String shareRatio = "";
                        ShareTypeEnum shareTypeEnum = shareRuleInfoDTO.getShareTypeEnum();
                        logger.info("build ratio begin : " + shareTypeEnum.getType());
                        // A ratio is looked up only for SHARE_FACTOR and SHARE_FIXED; other share
                        // types show an empty ratio.
                        if (ShareTypeEnum.SHARE_FACTOR == shareTypeEnum || ShareTypeEnum.SHARE_FIXED == shareTypeEnum) {
                            shareRatio = getRatioValue(shareRuleInfoDTO.getReceiveDimensionRatioMap(), receiveDimensions, modelData, shareTypeEnum);
                        }
                        ApportionInfo apportionInfo = new ApportionInfo(shareApportionDimension, shareRatio);
                        nodeDataInfo.setApportion(apportionInfo);
                        break;
                    case DERIVATION_DETAIL:
                        // 获取子执行日志id
                        long subExecLogIdOfDerive = modelData.getLong("subexeclogid");
                        // 获取推导规则
                        PADerivationRuleInfoDTO derivationRuleInfoDTO = DataReviewHelper.getDerivationRuleInfoByExeLogId(subExecLogIdOfDerive);
                        // For derivations, the first non-org target dimension is shown the same
                        // way, and the ratio stays empty.
                        DynamicObject firstTargetDimensionButOrg = derivationRuleInfoDTO.getTargetDimensionList().stream()
                                .filter(dynamicObject -> !orgDimensionNumber.equals(dynamicObject.getString("number")))
                                .findFirst()
                                .orElse(null);
                        String derivationApportionDimension = "";
                        if (firstTargetDimensionButOrg != null) {
                            String firstTargetDimensionName = firstTargetDimensionButOrg.getString("name");
                            String firstTargetDimensionValue = DataReviewHelper.translateDataValueToDimensionValue(firstTargetDimensionButOrg, modelData);
                            derivationApportionDimension = String.format("%1$s：%2$s", firstTargetDimensionName, firstTargetDimensionValue);
                        }
                        ApportionInfo derivationApportionInfo = new ApportionInfo(derivationApportionDimension, "");
                        nodeDataInfo.setApportion(derivationApportionInfo);
                        break;
                }
                break;
            }
            case DERIVATION_SUMMARY:
            case SHARE_SUMMARY:
            case SUMMARY: {
                // For summaries, the value is recomputed from detail rows rather than read from
                // the summary record.
                List<DynamicObject> allOrderlyDetailsOfSummaryId = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, dataId, measureNumber); // 获取该汇总下所有明细有序列表
                List<DynamicObject> detailsOfLastStepSummary = DataReviewHelper.getDetailsOfLastStepSummary(allOrderlyDetailsOfSummaryId, datestamp); // 获取上一步骤该汇总下所有明细有序列表
                List<DynamicObject> detailsByDatestamp = DataReviewHelper.getDetailsByDatestamp(allOrderlyDetailsOfSummaryId, datestamp); // 获取该批次明细
                if (!CollectionUtils.isEmpty(detailsByDatestamp)) { // 当前批次明细置于最前
                    // The current batch's details go first, then the earlier step's, and the sum
                    // covers both. For example, batch rows of 100 and 20 plus an earlier row of 30
                    // give 150.0000. The list from getDetailsOfLastStepSummary must accept addAll
                    // at index 0.
                    detailsOfLastStepSummary.addAll(0, detailsByDatestamp);
                }

                // 1.数据值
                DynamicObject modelData = DataReviewHelper.getSummaryById(modelId, dataId, null);
                BigDecimal measureValue = detailsOfLastStepSummary.stream()
                        .map(dynamicObject -> {
                            BigDecimal detailMeasureValue = dynamicObject.getBigDecimal(measureNumber);
                            return detailMeasureValue != null ? detailMeasureValue : BigDecimal.ZERO;
                        })
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO)
                        .setScale(4, BigDecimal.ROUND_HALF_UP);
                nodeDataInfo.setMeasureNumber(measureNumber);
                String measureName = anaModel.getDynamicObjectCollection("measure_entry").stream()
                        .map(dynamicObject -> dynamicObject.getDynamicObject("measure"))
                        .filter(dynamicObject -> measureNumber.equals(dynamicObject.getString("number")))
                        .map(dynamicObject -> dynamicObject.getString("name"))
                        .findFirst().orElse("");
                nodeDataInfo.setMeasureName(measureName);
                // The value is already scaled to four places in the stream, so it is stored
                // without further rounding.
                nodeDataInfo.setMeasureValue(measureValue.toString());
                nodeDataInfo.setTypeValue(businessTypeEnum.getCode());
                nodeDataInfo.setType(ResManager.loadKDString("汇总", "PADataReviewBuilder_0", "fi-pa-business", new Object[0]));

                // 2.所属组织及科目
                Map<DimensionNecessityEnum, DynamicObject> dimensionNecessityMap = DataReviewHelper.getDimensionNecessityMap(anaModel);
                String orgDimensionNumber = dimensionNecessityMap.get(DimensionNecessityEnum.ORG).getString("number");
                // Org and account names come from the summary record fetched by getSummaryById,
                // not from the details.
                nodeDataInfo.setOrg(modelData.getDynamicObject(orgDimensionNumber).getString("name"));
                DynamicObject accountDimension = dimensionNecessityMap.get(DimensionNecessityEnum.ACCOUNT); // 科目维度
                if (accountDimension != null) {
                    String accountDimensionNumber = accountDimension.getString("number");
                    String accountDimensionSourceNumber = accountDimension.getString("dimensionsource.number");
                    DynamicObject accountDy = modelData.getDynamicObject(accountDimensionNumber); // 科目
                    if ("bd_accountview".equals(accountDimensionSourceNumber)) {
                        nodeDataInfo.setAccount(accountDy == null ? "" : accountDy.getString("fullname"));
                    } else {
                        nodeDataInfo.setAccount(accountDy == null ? "" : accountDy.getString("name"));
                    }
                }

                // 3.处理分摊推导差异信息
                if (DataReviewBusinessTypeEnum.SHARE_SUMMARY == businessTypeEnum) {
                    // When the summary has no next step, 0 is passed to the rule lookup.
                    long subExecLogId = 0L;
                    // 获取下一步骤明细
                    List<DynamicObject> detailsOfNextStepSummary = DataReviewHelper.getDetailsOfNextStepSummary(allOrderlyDetailsOfSummaryId, datestamp);
                    if (!CollectionUtils.isEmpty(detailsOfNextStepSummary)) {
                        DynamicObject detailOfNextStep = detailsOfNextStepSummary.get(detailsOfNextStepSummary.size() - 1);
                        subExecLogId = detailOfNextStep.getLong("subexeclogid");
                    }
                    // 获取分摊规则
                    PAShareRuleInfoDTO shareRuleInfoDTO = DataReviewHelper.getShareRuleInfoByExeLogId(subExecLogId);
                    List<DynamicObject> receiveDimensions = shareRuleInfoDTO.getReceiveDimensionInfos().stream()
                            .map(t -> t.item1)
                            .collect(Collectors.toList());
                    // As for share details, the first non-org receive dimension is shown with its
                    // value; a share summary's ratio is always empty.
                    DynamicObject firstReceiveDimensionButOrg = receiveDimensions.stream()
                            .filter(dynamicObject -> !orgDimensionNumber.equals(dynamicObject.getString("number")))
                            .findFirst()
                            .orElse(null);

                    String shareApportionDimension = "";
                    if (firstReceiveDimensionButOrg != null) {
                        String firstReceiveDimensionName = firstReceiveDimensionButOrg.getString("name");
                        String firstReceiveDimensionValue = DataReviewHelper.translateDataValueToDimensionValue(firstReceiveDimensionButOrg, modelData);
                        shareApportionDimension = String.format("%1$s：%2$s", firstReceiveDimensionName, firstReceiveDimensionValue);
                    }
                    ApportionInfo apportionInfo = new ApportionInfo(shareApportionDimension, "");
                    nodeDataInfo.setApportion(apportionInfo);
                }

                // 4.如果是推导规则/分摊规则还需要拼接指定规则信息
                if (DataReviewBusinessTypeEnum.DERIVATION_SUMMARY == businessTypeEnum || DataReviewBusinessTypeEnum.SHARE_SUMMARY == businessTypeEnum) {
                    // 4.1 获取规则信息
                    nodeDataInfo.setRules(createNodeRulesInfo(modelId, dataId, datestamp, measureNumber, businessTypeEnum));
                    // 4.2 设置子执行日志id
                    nodeDataInfo.setSubExecLogId(getSubExecLogId(modelId, dataId, measureNumber, datestamp, businessTypeEnum));
                }
                break;
            }
        }
        return nodeDataInfo;
    }

    /**
     * 获取分摊比例
     */
    private static String getRatioValue(List<Map<String, Object>> receiveDimensionRatioMap, List<DynamicObject> receiveDimensions, DynamicObject modelData, ShareTypeEnum shareTypeEnum) {
        // Returns the first matching row's sharerate as 'NN.NN%'. The result is the empty string
        // if no row matches every receive dimension, or if the matching row has no rate.
        String ratioValue = "";
        logger.info("build ratio receiveDimensionRatioMap : " + receiveDimensionRatioMap.toString());
        logger.info("build ratio receiveDimensions : " + receiveDimensions.toString());
        logger.info("build ratio modelData : " + modelData.toString());
        // Each map is one ratio row, keyed by receive dimension number plus '_' and the
        // dimension's position, e.g. 'product_0' and 'customer_1'. The first row matching every
        // dimension wins.
        for (Map<String, Object> ratioMap : receiveDimensionRatioMap) {
            // allMatched only turns true after a dimension has matched. An empty receive-dimension list
            // therefore never matches any map and yields "".
            boolean allMatched = false;
            int index = 0;
            for (DynamicObject receiveDimension : receiveDimensions) {
                String receiveDimensionNumber = receiveDimension.getString("number");
                Object dataValue;
                // Reference dimensions are compared by the referenced object's id; plain values
                // are compared as they are, null-safely.
                if (modelData.get(receiveDimensionNumber) instanceof DynamicObject) {
                    dataValue = ((DynamicObject) modelData.get(receiveDimensionNumber)).get("id");
                } else {
                    dataValue = modelData.get(receiveDimensionNumber);
                }
                // For example, the second receive dimension 'customer' looks up key 'customer_1',
                // and that value must equal the row's customer id.
                Object ratioMapValue = ratioMap.get(receiveDimensionNumber + '_' + index);
                if (!ObjectUtils.nullSafeEquals(dataValue, ratioMapValue)) {
                    allMatched = false;
                    break;
                }
                allMatched = true;
                ++index;
            }
            if (allMatched) {
                // The rate is the entry whose key, cut before its last '_', is 'sharerate', e.g.
                // 'sharerate_3'. Every key in a matched row must contain '_', since substring(0,
                // -1) would throw.
                Object shareRate = ratioMap.entrySet().stream()
                        .filter(entry -> "sharerate".equals(entry.getKey().substring(0, entry.getKey().lastIndexOf("_")))) // 截取
                        .map(Map.Entry::getValue)
                        .findFirst().orElse(null);
                if (shareRate != null) {
                    // Rounded to two places, half-up; for example, 33.333 gives '33.33%'.
                    ratioValue = new BigDecimal(shareRate.toString()).setScale(2, BigDecimal.ROUND_HALF_UP) + "%";
                }
                return ratioValue;
            }
        }
        return ratioValue;
    }

    /**
     * 校验是否允许进行左追溯
     */
    private static boolean validationLeftTraceOfNode(Node node) {
        // Same checks as for the right trace: only NODE-type nodes with data pass, and failures
        // throw instead of returning false.
        DataReviewNodeTypeEnum nodeTypeEnum = DataReviewNodeTypeEnum.getEnumByCode(node.getType());
        if (DataReviewNodeTypeEnum.NODE != nodeTypeEnum) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前节点类型不支持左追溯,节点类型为 : %s", "PADataReviewBuilder_7", "fi-pa-business", new Object[0]), nodeTypeEnum.getCode())); // 非普通节点不支持追溯
        }
        NodeDataInfo data = node.getData();
        if (data == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("节点数据信息不能为空,模型表数据id为 : %s", "PADataReviewBuilder_8", "fi-pa-business", new Object[0]), node.getDataId())); // 节点数据丢失
        }
        // 禁止该类业务节点追溯 明细 / 推导明细 / 分摊明细
        DataReviewBusinessTypeEnum businessTypeEnum = DataReviewBusinessTypeEnum.getEnumByCode(data.getTypeValue());
        // Detail types cannot be traced left; they enter the graph as nodes drawn by the traces
        // and are traced on through rightTrace.
        if (DataReviewBusinessTypeEnum.DETAIL == businessTypeEnum || DataReviewBusinessTypeEnum.DERIVATION_DETAIL == businessTypeEnum || DataReviewBusinessTypeEnum.SHARE_DETAIL == businessTypeEnum) {
            throw new KDBizException(String.format(ResManager.loadKDString("左追溯不支持当前节点业务类型 : %s", "PADataReviewBuilder_9", "fi-pa-business", new Object[0]), businessTypeEnum.getCode()));
        }
        return true;
    }

    /**
     * 构建筛选后的同期间分摊明细
     *
     * @param shareSummaryNodeId          当前分摊汇总节点id
     * @param modelId                     模型id
     * @param detailIds                   筛选后剩余明细
     * @param measureNumber               度量number
     * @param detailIdWhichExistSummary 存在的分摊后汇总的明细id
     */
    public static String buildShareDetailsBy(String shareSummaryNodeId, Long modelId, List<Long> detailIds, String measureNumber, Long detailIdWhichExistSummary) {
        // detailIds must be non-empty, because its first id is used to find the allocation run
        // that all listed details belong to.
        TraceModel traceModel = new TraceModel();
        // 3.1 获取当前的筛选后分摊明细
        DynamicObject detailById = DataReviewHelper.getDetailById(modelId, detailIds.get(0), measureNumber);
        // Fetches all ALLOCATE details of that run; the listed ids split them into selected and
        // unselected.
        Collection<DynamicObject> detailsByExecLogId = DataReviewHelper.getDetailsByExecLogId(modelId, detailById.getLong("execparentbillid"), detailById.getLong("subexeclogid"), measureNumber, DataStatusEnum.ALLOCATE);
        List<DynamicObject> selectedDetails = detailsByExecLogId.stream()
                .filter(dynamicObject -> detailIds.contains(dynamicObject.getLong("id")))
                .collect(Collectors.toList());
        // Selected details are drawn in the order the run is returned in, not the order of
        // detailIds; ids outside the run are ignored.
        for (DynamicObject selectedDetail : selectedDetails) {
            // 3.2 创建分摊明细
            Node node = createNode(modelId, selectedDetail.getLong("id"), measureNumber, selectedDetail.getLong("createstamp"), DataReviewBusinessTypeEnum.SHARE_DETAIL);
            traceModel.addNode(node); // 8.2 分摊明细节点
            traceModel.addEdge(new NodeEdge(shareSummaryNodeId, node.getId()));
            // 3.3 得到原分摊后的汇总进行对应回显
            if (selectedDetail.getLong("id") == detailIdWhichExistSummary) {
                // The selected detail whose id equals detailIdWhichExistSummary is linked to its
                // summary node instead of a '+'. That Long argument is unboxed for the comparison,
                // so it must be non-null whenever any detail is selected.
                Node summaryNodeByTraced = createNode(modelId, selectedDetail.getLong("summaryid"), measureNumber, selectedDetail.getLong("createstamp"), DataReviewBusinessTypeEnum.SUMMARY);
                traceModel.addNode(summaryNodeByTraced); // 8.5 汇总节点
                traceModel.addEdge(new NodeEdge(node.getId(), summaryNodeByTraced.getId()));
            } else {
                // Other selected details get a '+' only when their summary holds more than one
                // detail.
                boolean isExistTargetMoreNode = DataReviewHelper.getAllOrderlyDetailsOfSummaryId(modelId, selectedDetail.getLong("summaryid"), measureNumber).size() > 1;
                if (isExistTargetMoreNode) {
                    TargetMoreNode shareDetailTargetMoreNode = createTargetMoreNode("+");
                    traceModel.addNode(shareDetailTargetMoreNode); // 8.3 分摊更多
                    traceModel.addEdge(new NodeEdge(node.getId(), shareDetailTargetMoreNode.getId()));
                }
            }
        }
        // 3.4 创建未被筛选到的分摊次数节点
        List<DynamicObject> unSelectedDetails = detailsByExecLogId.stream()
                .filter(item -> !detailIds.contains(item.getLong("id")))
                .collect(Collectors.toList());
        // Unselected allocations are folded into one More node on the share summary; when none are
        // unselected, nothing is added.
        if (unSelectedDetails.size() != 0) {
            BigDecimal unSelectedDetailsTotalValue = unSelectedDetails.stream()
                    .map(dynamicObject -> {
                        BigDecimal detailMeasureValue = dynamicObject.getBigDecimal(measureNumber);
                        return detailMeasureValue != null ? detailMeasureValue : BigDecimal.ZERO;
                    })
                    .reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);

            // Unlike the traces, the ratio here divides by the whole run's total. For example,
            // unselected allocations of 20 out of a run totalling 80 give 20 × 100 / 80 = 25.00.
            BigDecimal totalValue = detailsByExecLogId.stream()
                    .map(dynamicObject -> {
                        BigDecimal detailMeasureValue = dynamicObject.getBigDecimal(measureNumber);
                        return detailMeasureValue != null ? detailMeasureValue : BigDecimal.ZERO;
                    })
                    .reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);

            // 合计为零时占比记为零
            BigDecimal percentage = totalValue.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                    : unSelectedDetailsTotalValue.multiply(new BigDecimal("100"))
                    .divide(totalValue, 2, BigDecimal.ROUND_HALF_UP);

            List<Long> unSelectedDetailIds = unSelectedDetails.stream()
                    .map(obj -> obj.getLong("id"))
                    .collect(Collectors.toList());

            MoreNode moreNode = createMoreNode(String.format(ResManager.loadKDString("%s个分摊", "PADataReviewBuilder_3", "fi-pa-business", new Object[0]), unSelectedDetails.size()), percentage.toString() + "%", unSelectedDetailIds);
            traceModel.addNode(moreNode);
            // Edges use the caller's shareSummaryNodeId, which is not itself added to this model.
            traceModel.addEdge(new NodeEdge(shareSummaryNodeId, moreNode.getId()));
        }

        return traceModel.toData();
    }

}
