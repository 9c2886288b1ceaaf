/*
 * Merges one group's new detail rows into that group's summary row. The first summary row is
 * reused if one exists; otherwise a new summary id is generated and the first detail row becomes
 * the template. Every detail row is emitted in the result meta, marked as used and linked to the
 * summary id, while its ordinary measures are summed into an array. One summary row is then
 * emitted with those sums added to its amounts. That row is flagged UPDATE_FLAG or ADD_FLAG in the
 * db-status column, which initResultRowMetaBuilder appends to the detail meta.
 */
package kd.fi.pa.enginealgox.func.summary;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PAIdCreator;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enginealgox.constant.BusinessAlgoXConstant;
import kd.fi.pa.enums.DataStatusEnum;
import kd.fi.pa.enums.OperationStatusEnum;
import kd.fi.pa.enums.PACollectStatusEnum;

/**
 * 汇总段数据分组汇总处理函数
 */
public class SummarySumCoCroupFunction extends CoGroupFunction {

    private static final long serialVersionUID = 6283742734407266652L;

    /**
     * 模型行元范围构造器
     */
    private final PARowMetaBuilder modelRowMetaBuilder;

    /**
     * 模型明细行元范围构造器
     */
    private final PARowMetaBuilder modelDetailRowMetaBuilder;

    /**
     * 结果行元范围构造器
     */
    private final PARowMetaBuilder resultRowMetaBuilder;

    /**
     * ID创建器
     */
    private final PAIdCreator idCreator;

    /**
     * 模型实体编码
     */
    private final String modelEntityNumber;

    /**
     * 采集追溯的计量金额
     */
    private final List<String> measureNumberList;

    /**
     * 转换后的计量金额字段
     */
    private final List<String> ordinaryMeasureNumberList;

    /**
     * 汇总段数据分组汇总处理函数
     * 
     * @param modelRowMeta
     * @param modelDetailRowMeta
     * @param modelEntityNumber
     * @param measureNumberList
     * @param ordinaryMeasureNumberList
     */
    public SummarySumCoCroupFunction(RowMeta modelRowMeta, RowMeta modelDetailRowMeta, String modelEntityNumber,
                                     List<String> measureNumberList, List<String> ordinaryMeasureNumberList) {
        this.modelEntityNumber = modelEntityNumber;
        this.measureNumberList = measureNumberList;
        this.ordinaryMeasureNumberList = ordinaryMeasureNumberList;

        // 模型行元范围构造器
        this.modelRowMetaBuilder = new PARowMetaBuilder(modelRowMeta);

        // 模型明细行元范围构造器
        this.modelDetailRowMetaBuilder = new PARowMetaBuilder(modelDetailRowMeta);

        // 结果数据行元信息构造器
        this.resultRowMetaBuilder = initResultRowMetaBuilder();

        // ID生成器
        this.idCreator = new PAIdCreator();
    }

    @Override
    public void coGroup(Iterable<RowX> sumIterable, Iterable<RowX> detailIterable, Collector collector) {
        // 已汇总表数据
        PARowXProcessor summaryRowXProcessor = null;

        // 记录本次金额
        PARowXProcessor initRowXProcessor = null;

        // 系统时间
        Date curDate = new Date();

        // 默认数据
        String defaultValue = " ";

        // 汇总金额
        BigDecimal[] ordinaryMeasureAmounts = new BigDecimal[ordinaryMeasureNumberList.size()];

        // 初始化
        Arrays.fill(ordinaryMeasureAmounts, BigDecimal.ZERO);

        // 已汇总数据
        Iterator<RowX> sumIterator = sumIterable.iterator();

        // 存在标识
        boolean haveSum = sumIterator.hasNext();

        // 主表ID
        Long summaryId = null;

        // 判断是否存在汇总数据
        if (haveSum) {
            // 有汇总数据
            RowX rowX = sumIterator.next();

            // Only the first summary row of the group is read, and any further summary rows are
            // ignored.
            summaryRowXProcessor = modelRowMetaBuilder.create(rowX);

            // 主表ID
            summaryId = (Long) summaryRowXProcessor.getValue("id");
        } else {
            // 无汇总数据
            summaryId = idCreator.getId();
        }

        // 遍历即将汇总的数据
        for (RowX rowX : detailIterable) {
            // Detail rows are read with the detail meta, while the existing summary row is read
            // with the model meta.
            PARowXProcessor detailRowXProcessor = modelDetailRowMetaBuilder.create(rowX);

            // 构造新行
            if (initRowXProcessor == null) {
                // The first detail row is copied as the template for a new summary row. Every
                // measure in measureNumberList is zeroed there, so the template carries that row's
                // dimensions but not those amounts.
                initRowXProcessor = modelDetailRowMetaBuilder.createCopy(rowX);

                // 初始化0
                for (String measureNumber : measureNumberList) {
                    initRowXProcessor.updateValue(measureNumber, BigDecimal.ZERO);
                }
            }

            // 计量金额累加
            for (int i = 0; i < ordinaryMeasureNumberList.size(); i++) {
                // A null amount is skipped instead of added. For example, detail amounts 10, null
                // and 5 give 15.
                BigDecimal measureAmount = (BigDecimal) detailRowXProcessor.getValue(ordinaryMeasureNumberList.get(i));
                if (measureAmount != null) {
                    ordinaryMeasureAmounts[i] = ordinaryMeasureAmounts[i].add(measureAmount);
                }
            }

            // 已处理状态设置为已使用
            PARowXProcessor detailResultRowXProcessor = resultRowMetaBuilder.createConversion(detailRowXProcessor);
            // Each detail row is emitted at once and points through summaryid to the existing or
            // newly created summary row.
            RowX resultRowX = detailResultRowXProcessor
                    .updateValue("operationstatus", OperationStatusEnum.USED.getLongCode())
                    .updateValue("collectstatus", PACollectStatusEnum.DETAIL.getLongCode())
                    .updateValue("summaryid", summaryId).updateValue("sourceformid", defaultValue).getRowX();

            // 输出更新后的流水数据
            collector.collect(resultRowX);
        }

        // 声明数据
        PARowXProcessor summaryResultRowXProcessor;

        // 有汇总数据
        if (haveSum) {
            // 状态更新
            summaryResultRowXProcessor = resultRowMetaBuilder.createConversion(summaryRowXProcessor);
            // An existing summary row keeps its own id and is flagged for update.
            summaryResultRowXProcessor.updateValue(BusinessAlgoXConstant.FIELD_DB_STATUS, BusinessAlgoXConstant.UPDATE_FLAG);
        }
        // 无汇总数据
        else {
            // 状态更新
            summaryResultRowXProcessor = resultRowMetaBuilder.createConversion(initRowXProcessor);
            // A new summary row is built from the template, flagged for insert, and given the
            // pre-generated id that the emitted detail rows already reference.
            summaryResultRowXProcessor.updateValue(BusinessAlgoXConstant.FIELD_DB_STATUS, BusinessAlgoXConstant.ADD_FLAG);
            summaryResultRowXProcessor.updateValue("id", summaryId);
            summaryResultRowXProcessor.updateValue("createtime", curDate);
        }

        // 计量金额累加
        for (int i = 0; i < ordinaryMeasureNumberList.size(); i++) {
            // 计量名称
            String number = ordinaryMeasureNumberList.get(i);

            // 计量金额
            BigDecimal ordinaryMeasureAmount = ordinaryMeasureAmounts[i];

            // 汇总原始数据
            BigDecimal measureAmount = (BigDecimal) summaryResultRowXProcessor.getValue(number);
            // A null summary amount is replaced by the group sum; otherwise the sum is added to
            // it. For example, a stored 100 plus a group sum of 15 gives 115.
            if (measureAmount == null) {
                // 自增计量金额(普通)
                summaryResultRowXProcessor.updateValue(number, ordinaryMeasureAmount);
            } else {
                // 自增计量金额(普通)
                summaryResultRowXProcessor.updateValue(number, measureAmount.add(ordinaryMeasureAmount));
            }
        }

        // 设置状态
        RowX rowX = summaryResultRowXProcessor
                .updateValue("operationstatus", OperationStatusEnum.UNUSED.getLongCode())
                .updateValue("datastatus", DataStatusEnum.SOURCE.getLongCode())
                .updateValue("collectstatus", PACollectStatusEnum.COLLECT.getLongCode())
                .updateValue("del", -1L).getRowX();

        // 输出汇总后的更新数据
        collector.collect(rowX);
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
     * 初始化结果数据行元信息构造器
     */
    private PARowMetaBuilder initResultRowMetaBuilder() {
        // 数据库同步状态
        Field dbStatusField = new Field(BusinessAlgoXConstant.FIELD_DB_STATUS, DataType.LongType);

        // 初始化结果行元信息构造器
        return modelDetailRowMetaBuilder.addFields(dbStatusField);
    }
}
