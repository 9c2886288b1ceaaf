/*
 * Turns each incoming source row into allocation detail rows. It emits one row per receiver with
 * that receiver's share of each allocated measure, then one offset row with the source row's
 * allocated measures negated. Each receiver map overrides fields of the output row and gives a
 * percentage under the "sharerate" key. Output rows use the input row meta plus seven extra
 * fields. Each row gets a fresh id, points back to the source row's id through execparentbillid
 * and carries the two execution log ids from the constructor.
 */
package kd.fi.pa.enginealgox.func.allocation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;

public class AllocationDetailFlatMapFunction extends FlatMapFunction {
    private static final long serialVersionUID = -3757237256159324480L;

    /**
     * Key in a receiver map whose value is that receiver's share in percent; it is parsed into the
     * rate instead of being written to the row.
     */
    private static final String ALLOCATION_RATE = "sharerate";

    private final PARowMetaBuilder rowMetaBuilder;

    private final PARowMetaBuilder resultRowMetaBuilder;

    private final PAIdCreator idCreator;

    private final Long executionLogId;

    private final Long ruleExecutionLogId;

    private final String modelEntityNumber;

    /**
     * Measures split among receivers and negated in the offset row; only those also in the model
     * measure list are handled.
     */
    private final List<String> allocationMeasureNumberList;

    /**
     * Every measure written into each output row; a measure outside the allocation list is set to
     * zero.
     */
    private final List<String> modelMeasureNumberList;

    /**
     * One map per receiver, from field name to string value; the last receiver in the list takes
     * the rounding remainder.
     */
    private final List<Map<String, String>> receiverList;

    public AllocationDetailFlatMapFunction(final RowMeta rowMeta, final Long executionLogId, final Long ruleExecutionLogId,
                                           final String modelEntityNumber, final List<String> allocationMeasureNumberList,
                                           final List<String> modelMeasureNumberList, List<Map<String, String>> receiverList) {
        this.executionLogId = executionLogId;
        this.ruleExecutionLogId = ruleExecutionLogId;
        this.modelEntityNumber = modelEntityNumber;
        this.allocationMeasureNumberList = allocationMeasureNumberList;
        this.modelMeasureNumberList = modelMeasureNumberList;
        this.receiverList = receiverList;
        rowMetaBuilder = new PARowMetaBuilder(rowMeta);
        resultRowMetaBuilder = initResultRowMetaBuilder();
        idCreator = new PAIdCreator();
    }

    @Override
    public void flatMap(RowX rowX, Collector collector) {
        // Without receivers nothing is emitted, not even the offset row.
        if (receiverList == null || receiverList.isEmpty()) {
            return;
        }
        // 生成接收方分摊数据
        createAllocationData(rowX, collector);
        // 生成接收方负数冲销数据
        createOffsetData(rowX, collector);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMetaBuilder.getRowMeta();
    }

    private void createAllocationData(RowX rowX, Collector collector) {
        PARowXProcessor rowXProcessor = rowMetaBuilder.create(rowX);
        Date curDate = new Date();
        String defaultValue = " ";
        // Running total, per allocated measure, of the amounts given to the receivers before the
        // last one; it restarts at zero for each source row.
        BigDecimal[] allocatedTotals = new BigDecimal[modelMeasureNumberList.size()];
        Arrays.fill(allocatedTotals, BigDecimal.ZERO);
        for (int i = 0; i < receiverList.size(); i++) {
            Map<String, String> receiverMap = receiverList.get(i);
            long detailId = idCreator.getId();
            PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(rowXProcessor);
            // Read before the id is overwritten below, so the detail row can point to its source
            // row through execparentbillid.
            Object summaryId = resultRowXProcessor.getValue("id");
            BigDecimal rate = BigDecimal.ZERO;
            for (Map.Entry<String, String> entry : receiverMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (ALLOCATION_RATE.equals(key)) {
                    // A null rate makes the BigDecimal constructor throw NullPointerException, and
                    // a non-numeric rate makes it throw NumberFormatException.
                    rate = new BigDecimal(value);
                } else {
                    // Text is converted to Long only when the field currently holds a Long and the
                    // text is not blank; non-numeric text then throws from Long.valueOf.
                    if (resultRowXProcessor.getValue(key) instanceof Long && !StringUtils.isBlank(value)) {
                        resultRowXProcessor.updateValue(key, Long.valueOf(value));
                    } else {
                        resultRowXProcessor.updateValue(key, value);
                    }
                }
            }
            for (String measureNumber : modelMeasureNumberList) {
                // 将被分摊指标数据填入结果
                if (allocationMeasureNumberList.contains(measureNumber)) {
                    BigDecimal measureAmount = resultRowXProcessor.getValue(measureNumber) == null ? BigDecimal.ZERO
                            : (BigDecimal) resultRowXProcessor.getValue(measureNumber);
                    BigDecimal receiverAmount;
                    // 最后一个接收对象则保留精度误差
                    if (i == receiverList.size() - 1) {
                        receiverAmount = measureAmount.subtract(allocatedTotals[allocationMeasureNumberList.indexOf(measureNumber)]);
                    } else {
                        // Share = amount × rate / 100, rounded half-up to 8 decimals; for example,
                        // 1234.56 at 33.33 gives 411.47884800.
                        receiverAmount = measureAmount.multiply(rate).divide(new BigDecimal(100), 8, RoundingMode.HALF_UP);
                        allocatedTotals[allocationMeasureNumberList.indexOf(measureNumber)] =
                                allocatedTotals[allocationMeasureNumberList.indexOf(measureNumber)].add(receiverAmount);
                    }
                    resultRowXProcessor.updateValue(measureNumber, receiverAmount);
                } else {
                    resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
                }
            }
            // All rows from one call share createtime and createstamp, have del set to -1 and are
            // marked as allocation details.
            RowX allocationRowX = resultRowXProcessor.updateValue("id", detailId)
                    .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                    .updateValue("datastatus", DataStatusEnum.ALLOCATE.getLongCode())
                    .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                    .updateValue("del", -1L)
                    .updateValue("createtime", curDate)
                    .updateValue("sourceformid", defaultValue)
                    .updateValue("execlogid", executionLogId)
                    .updateValue("subexeclogid", ruleExecutionLogId)
                    .updateValue("execparentbillid", summaryId)
                    .updateValue("createstamp", curDate.getTime()).getRowX();
            collector.collect(allocationRowX);
        }
    }

    /**
     * A measure of 500 becomes -500 in a row marked OFF_ALLOCATE, so this row and the receiver
     * rows together net each allocated measure to zero.
     */
    private void createOffsetData(RowX rowX, Collector collector) {
        PARowXProcessor rowXProcessor = rowMetaBuilder.create(rowX);
        PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(rowXProcessor);
        long detailId = idCreator.getId();
        Object summaryId = resultRowXProcessor.getValue("id");
        Date curDate = new Date();
        String defaultValue = " ";
        // 生成负数冲销数据
        for (String measureNumber : modelMeasureNumberList) {
            if (allocationMeasureNumberList.contains(measureNumber)) {
                BigDecimal measureAmount = resultRowXProcessor.getValue(measureNumber) == null ? BigDecimal.ZERO
                        : (BigDecimal) resultRowXProcessor.getValue(measureNumber);
                resultRowXProcessor.updateValue(measureNumber, measureAmount.negate());
            } else {
                resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
            }
        }
        RowX offSetRowX = resultRowXProcessor.updateValue("id", detailId)
                .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                .updateValue("datastatus", DataStatusEnum.OFF_ALLOCATE.getLongCode())
                .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                .updateValue("del", -1L)
                .updateValue("createtime", curDate)
                .updateValue("sourceformid", defaultValue)
                .updateValue("execlogid", executionLogId)
                .updateValue("subexeclogid", ruleExecutionLogId)
                .updateValue("execparentbillid", summaryId)
                .updateValue("createstamp", curDate.getTime()).getRowX();
        collector.collect(offSetRowX);
    }

    /**
     * The result meta is the input meta followed by these seven fields, in this order.
     */
    private PARowMetaBuilder initResultRowMetaBuilder() {
        Field summaryIdField = new Field("summaryid", DataType.LongType);
        Field sourceBillIdField = new Field("sourcebillid", DataType.LongType);
        Field sourceFormIdField = new Field("sourceformid", DataType.StringType);
        Field execLogIdField = new Field("execlogid", DataType.LongType);
        Field subExecLogIdField = new Field("subexeclogid", DataType.LongType);
        Field execParentBillId = new Field("execparentbillid", DataType.LongType);
        Field createStamp = new Field("createstamp", DataType.LongType);
        return rowMetaBuilder.addFields(summaryIdField, sourceBillIdField, sourceFormIdField, execLogIdField, subExecLogIdField, execParentBillId, createStamp);
    }
}
