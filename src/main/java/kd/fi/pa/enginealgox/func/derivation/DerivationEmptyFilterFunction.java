package kd.fi.pa.enginealgox.func.derivation;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;

/**
 * 清除空对象：至少一个所列度量非空且非 0 的行才保留
 */
public class DerivationEmptyFilterFunction extends FilterFunction {

    private static final long serialVersionUID = 5583021894417139472L;

    private final PARowMetaBuilder rowMetaBuilder;

    private final List<String> measureNumberList;

    public DerivationEmptyFilterFunction(RowMeta rowMeta, List<String> measureNumberList) {
        this.rowMetaBuilder = new PARowMetaBuilder(rowMeta);
        this.measureNumberList = measureNumberList;
    }

    @Override
    public boolean test(RowX rowX) {
        PARowXProcessor rowXProcessor = rowMetaBuilder.create(rowX);
        for (String measureNumber : measureNumberList) {
            Object value = rowXProcessor.getValue(measureNumber);
            if (value instanceof BigDecimal && ((BigDecimal) value).signum() != 0) {
                return true;
            }
        }
        return false;
    }
}
