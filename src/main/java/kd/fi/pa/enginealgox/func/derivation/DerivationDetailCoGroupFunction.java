/*
 * Turns model rows into derived detail rows, using at most one matching row from the other data
 * set per group key. For each model row, coGroup calls createDerivationData and then, only if that
 * wrote a row, createOffsetData. createDerivationData builds a row in the result meta from the
 * model row, zeroes the non-derivation measures and overwrites the mapped dimensions.
 * createOffsetData builds a second row from the unchanged model row with the derivation measures
 * negated. Both rows draw new ids from one shared PAIdCreator and record the model row's own id in
 * execparentbillid. The result meta is the model meta plus the seven fields appended by
 * initResultRowMetaBuilder.
 */
package kd.fi.pa.enginealgox.func.derivation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;

/**
 * 衍生明细CoGroup函数
 */
public class DerivationDetailCoGroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = -314140845296044125L;

    /**
     * 模型表行元信息构建工具
     */
    private final PARowMetaBuilder modelRowMetaBuilder;

    /**
     * 其他数据表行元信息构建工具
     */
    private final PARowMetaBuilder otherRowMetaBuilder;

    /**
     * 结果数据表行元信息构建工具
     */
    private final PARowMetaBuilder resultRowMetaBuilder;

    /**
     * ID生成器
     */
    private final PAIdCreator idCreator;

    /**
     * 执行日志ID
     */
    private final Long executionLogId;

    /**
     * 规则执行日志ID
     */
    private final Long ruleExecutionLogId;

    /**
     * 主表实体
     */
    private final String modelEntityNumber;

    /**
     * 模型计量
     */
    private final List<String> modelMeasureNumberList;

    /**
     * 衍生计量
     */
    private final List<String> derivationMeasureNumberList;

    /**
     * 衍生映射维度
     */
    private final Map<String, String> targetFieldMap;

    /**
     * 衍生映射设置值
     */
    private final Map<String, Object> targetFieldDVMap;

    /**
     * 衍生明细CoGroup函数
     *
     * @param modelRowMeta
     * @param otherRowMeta
     * @param executionLogId
     * @param ruleExecutionLogId
     * @param modelEntityNumber
     * @param modelMeasureNumberList
     * @param derivationMeasureNumberList
     * @param targetFieldMap
     * @param targetFieldDVMap
     */
    public DerivationDetailCoGroupFunction(RowMeta modelRowMeta, RowMeta otherRowMeta, Long executionLogId,
                                           Long ruleExecutionLogId, String modelEntityNumber,
                                           List<String> modelMeasureNumberList, List<String> derivationMeasureNumberList,
                                           Map<String, String> targetFieldMap, Map<String, Object> targetFieldDVMap) {
        // The builders are assigned below, after these fields, and initResultRowMetaBuilder reads
        // modelRowMetaBuilder, so the model builder must be created before the result builder.
        this.executionLogId = executionLogId;
        this.ruleExecutionLogId = ruleExecutionLogId;
        this.modelEntityNumber = modelEntityNumber;
        this.modelMeasureNumberList = modelMeasureNumberList;
        this.derivationMeasureNumberList = derivationMeasureNumberList;
        this.targetFieldMap = targetFieldMap;
        this.targetFieldDVMap = targetFieldDVMap;

        // 模型表行元信息构建工具
        this.modelRowMetaBuilder = new PARowMetaBuilder(modelRowMeta);

        // 其他数据表行元信息构建工具
        this.otherRowMetaBuilder = new PARowMetaBuilder(otherRowMeta);

        // 结果数据表行元信息构建工具
        this.resultRowMetaBuilder = initResultRowMetaBuilder();

        // ID生成器
        this.idCreator = new PAIdCreator();
    }

    /**
     * The whole other iterable is consumed first to find its first row and its size, and only then
     * are the model rows walked. Each model row therefore yields either zero rows or exactly two
     * rows: one derived row and one offset row.
     */
    @Override
    public void coGroup(Iterable<RowX> modelIterable, Iterable<RowX> otherIterable, Collector collector) {

        // 其他数据记录
        RowX otherRowX = null;

        // 记录数
        int count = 0;

        // 取第一行记录并统计记录数
        for (RowX row : otherIterable) {
            // Only the first other row is kept, but the loop keeps counting so that groups with
            // several matches can be detected.
            if (count < 1) {
                otherRowX = row;
            }
            count++;
        }

        // 超过1行
        if (count > 1) {
            // With two or more other rows, the group emits nothing at all, not even for its model
            // rows.
            return;
        }

        // 无其他数据
        if (otherRowX == null) {
            // When no other row matched, a new row built from the other meta is used instead, so
            // each mapped lookup still runs through the same fallbacks and can end at
            // targetFieldDVMap.
            otherRowX = otherRowMetaBuilder.createNew().getRowX();
        }

        for (RowX modelRowX : modelIterable) {
            // 生成衍生明细数据
            boolean updateFlag = createDerivationData(modelRowX, otherRowX, collector);
            // The offset row is written only when a derived row was written, so the two rows
            // always come as a pair.
            if (updateFlag) {
                // 生成抵消明细数据
                createOffsetData(modelRowX, collector);
            }
        }
    }

    /**
     * 获取结果行元信息
     *
     * @return
     */
    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMetaBuilder.getRowMeta();
    }

    /**
     * 生成衍生明细数据
     */
    private boolean createDerivationData(RowX modelRowX, RowX otherRowX, Collector collector) {
        // 模型表数据行处理类
        PARowXProcessor modelRowXProcessor = modelRowMetaBuilder.create(modelRowX);

        // 其他数据表数据行处理类
        PARowXProcessor otherRowXProcessor = otherRowMetaBuilder.create(otherRowX);

        // 结果行处理类
        PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(modelRowXProcessor);

        // ID
        long detailId = idCreator.getId();

        // 主表ID
        Object summaryId = resultRowXProcessor.getValue("id");

        // 系统时间
        Date curDate = new Date();

        // 是否更新标识
        boolean updateFlag = false;

        // 默认数据
        String defaultValue = " ";

        // 非衍生计量金额初始化为0
        for (String measureNumber : modelMeasureNumberList) {
            // Only derivation measures keep the model row's amount in the derived row. For
            // example, with model measures [a, b] and derivation measures [a], a keeps its value
            // and b becomes 0.
            if (!derivationMeasureNumberList.contains(measureNumber)) {
                resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
            }
        }

        // 维度赋值
        for (Map.Entry<String, String> entry : targetFieldMap.entrySet()) {
            String modelField = entry.getKey();
            String otherField = entry.getValue();

            // Lookup order for each mapped field: first the name after FieldUtil.valueFormat, then
            // the raw name, then the default in targetFieldDVMap keyed by the raw name.
            Object otherValue = otherRowXProcessor.getValueSpecial(FieldUtil.valueFormat(otherField));
            if (otherValue == null) {
                otherValue = otherRowXProcessor.getValueSpecial(otherField);
                if (otherValue == null) {
                    otherValue = targetFieldDVMap.get(otherField);
                }
            }
            // One non-null mapped value is enough to emit the row. A field whose three sources are
            // all null keeps the value converted from the model row.
            if (otherValue != null) {
                updateFlag = true;
                resultRowXProcessor.updateValue(modelField, otherValue);
            }
        }

        // The id is replaced with the new detailId only here, after summaryId has already captured
        // the model row's id, which is then written to execparentbillid.
        if (updateFlag) {
            // 构建衍生明细数据记录
            RowX derivationRowX = resultRowXProcessor.updateValue("id", detailId)
                    .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                    .updateValue("datastatus", DataStatusEnum.DERIVE.getLongCode())
                    .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                    .updateValue("del", -1L)
                    .updateValue("createtime", curDate).updateValue("sourceformid", defaultValue)
                    .updateValue("execlogid", executionLogId).updateValue("subexeclogid", ruleExecutionLogId)
                    .updateValue("execparentbillid", summaryId).updateValue("createstamp", curDate.getTime())
                    .getRowX();

            // 输出衍生明细数据
            collector.collect(derivationRowX);

        }

        // This flag tells coGroup whether the matching offset row must be written.
        return updateFlag;
    }

    /**
     * 生成抵消明细数据
     */
    private void createOffsetData(RowX modelRowX, Collector collector) {
        // 模型表数据行处理类
        PARowXProcessor modelRowXProcessor = modelRowMetaBuilder.create(modelRowX);

        // 结果行处理类
        PARowXProcessor resultRowXProcessor = resultRowMetaBuilder.createConversion(modelRowXProcessor);

        // ID
        long detailId = idCreator.getId();

        // 主表ID
        Object summaryId = resultRowXProcessor.getValue("id");

        // 系统时间
        Date curDate = new Date();

        // 默认数据
        String defaultValue = " ";

        // 衍生计量金额取反,其他计量金额为0
        for (String measureNumber : modelMeasureNumberList) {
            // The offset row starts again from the model row, so it carries the original
            // dimensions rather than the mapped ones. For example, a derivation amount of 120.50
            // becomes -120.50, which cancels the derived row's 120.50, and every other measure
            // becomes 0.
            if (derivationMeasureNumberList.contains(measureNumber)) {
                BigDecimal measureAmount = (BigDecimal) resultRowXProcessor.getValue(measureNumber);
                resultRowXProcessor.updateValue(measureNumber, measureAmount.negate());
            } else {
                resultRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
            }
        }

        // 构建抵消明细数据记录
        RowX offSetRowX = resultRowXProcessor.updateValue("id", detailId)
                .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                .updateValue("datastatus", DataStatusEnum.OFF_DERIVE.getLongCode())
                .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                .updateValue("del", -1L).updateValue("createtime", curDate)
                .updateValue("sourceformid", defaultValue).updateValue("execlogid", executionLogId)
                .updateValue("subexeclogid", ruleExecutionLogId).updateValue("execparentbillid", summaryId)
                .updateValue("createstamp", curDate.getTime()).getRowX();

        // 输出抵消明细数据
        collector.collect(offSetRowX);
    }

    /**
     * 初始化结果行元信息
     *
     * @return
     */
    private PARowMetaBuilder initResultRowMetaBuilder() {
        // 字段定义
        Field summaryIdField = new Field("summaryid", DataType.LongType);
        // These fields are appended to the model meta to form the result meta.
        // createDerivationData and createOffsetData fill sourceformid, execlogid, subexeclogid,
        // execparentbillid and createstamp.
        Field sourceBillIdField = new Field("sourcebillid", DataType.LongType);
        Field sourceFormIdField = new Field("sourceformid", DataType.StringType);
        Field execLogIdField = new Field("execlogid", DataType.LongType);
        Field subExecLogIdField = new Field("subexeclogid", DataType.LongType);
        Field execParentBillId = new Field("execparentbillid", DataType.LongType);
        Field createStamp = new Field("createstamp", DataType.LongType);

        // 添加字段
        return modelRowMetaBuilder.addFields(summaryIdField, sourceBillIdField, sourceFormIdField, execLogIdField,
                subExecLogIdField, execParentBillId, createStamp);
    }
}
