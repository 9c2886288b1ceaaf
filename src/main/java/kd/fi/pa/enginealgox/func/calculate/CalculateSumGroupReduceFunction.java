/*
 * Computes running sums within one group. Rows are first sorted by period number, ascending. For
 * each calculated measure that has both a mapped ordinary measure and an aggregation attribute, a
 * row takes the previous row's calculated value plus its own ordinary value. The sum starts again
 * whenever the aggregation attribute differs from the previous row's. Output rows keep the input
 * row meta and are emitted in sorted order.
 */
package kd.fi.pa.enginealgox.func.calculate;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;

/**
 * @Description 计算项汇总Reduce算子
 */
public class CalculateSumGroupReduceFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 8217143669286983376L;

    private final PARowMetaBuilder rowMetaBuilder;

    /**
     * Calculated measures to fill; each number is looked up in both mapping maps.
     */
    private final List<String> calMeaNumberList;

    /**
     * Maps a calculated measure number to the ordinary measure whose values are accumulated.
     */
    private final Map<String, String> calMeaMappingMap;

    /**
     * Maps a calculated measure number to the attribute whose change restarts the running sum.
     */
    private final Map<String, String> calAttrMappingMap;

    public CalculateSumGroupReduceFunction(final RowMeta rowMeta, List<String> calMeaNumberList,
                                           Map<String, String> calMeaMappingMap, Map<String, String> calAttrMappingMap) {
        rowMetaBuilder = new PARowMetaBuilder(rowMeta);
        this.calMeaNumberList = calMeaNumberList;
        this.calMeaMappingMap = calMeaMappingMap;
        this.calAttrMappingMap = calAttrMappingMap;
    }


    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<PARowXProcessor> list = StreamSupport
                .stream(Spliterators.spliteratorUnknownSize(iterable.iterator(), Spliterator.SORTED), false)
                .map(rowMetaBuilder::create)
                // 按照期间number升序排列
                .sorted((processor1, processor2) -> {
                    Object periodNumber1 = processor1.getValue("periodnumber");
                    Object periodNumber2 = processor2.getValue("periodnumber");
                    // Only pairs of Integer period numbers are compared; any other pair counts as
                    // equal.
                    if(periodNumber1 instanceof Integer && periodNumber2 instanceof Integer){
                        return ((Integer) periodNumber1).compareTo(((Integer) periodNumber2));
                    }
                    return 0;
                })
                .collect(Collectors.toList());

        // Holds the previous output row, so its accumulated values feed into the next row.
        PARowXProcessor preRowXProcessor = null;
        for(PARowXProcessor rowXProcessor : list){
            PARowXProcessor newRowXProcessor = rowMetaBuilder.createConversion(rowXProcessor);
            for(String calMeaNumber : calMeaNumberList){
                String ordMeaNumber = calMeaMappingMap.get(calMeaNumber);
                String aggAttrNumber = calAttrMappingMap.get(calMeaNumber);
                // A measure missing either mapping is left as read from the input row.
                if(StringUtils.isEmpty(ordMeaNumber) || StringUtils.isEmpty(aggAttrNumber)){
                    continue;
                }
                // The first row starts the sum with its own ordinary value, which may be null.
                if(preRowXProcessor == null){
                    BigDecimal ordMeaValue = (BigDecimal)newRowXProcessor.getValue(ordMeaNumber);
                    newRowXProcessor.updateValue(calMeaNumber,ordMeaValue);
                    continue;
                }
                Object preRefProp = preRowXProcessor.getValue(aggAttrNumber);
                Object newRefProp = newRowXProcessor.getValue(aggAttrNumber);
                // Example: ordinary values 10, 20 and 5 in periods 1 to 3 with the same attribute
                // give 10, 30 and 35. If the attribute changes at period 3, that row gets 5
                // instead. Two null attributes count as equal.
                if(Objects.equals(preRefProp, newRefProp)){
                    BigDecimal calMeaValue = (BigDecimal)preRowXProcessor.getValue(calMeaNumber);
                    BigDecimal ordMeaValue = (BigDecimal)newRowXProcessor.getValue(ordMeaNumber);
                    // While a sum continues, a missing value counts as zero.
                    if(calMeaValue == null){
                        calMeaValue = BigDecimal.ZERO;
                    }
                    if(ordMeaValue == null){
                        ordMeaValue = BigDecimal.ZERO;
                    }
                    newRowXProcessor.updateValue(calMeaNumber,calMeaValue.add(ordMeaValue));
                }else{
                    BigDecimal ordMeaValue = (BigDecimal)newRowXProcessor.getValue(ordMeaNumber);
                    newRowXProcessor.updateValue(calMeaNumber,ordMeaValue);
                }
            }
            // The converted row, which holds the sums just written, becomes the previous row for
            // the next step.
            preRowXProcessor = newRowXProcessor;
            collector.collect(newRowXProcessor.getRowX());
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMetaBuilder.getRowMeta();
    }
}
