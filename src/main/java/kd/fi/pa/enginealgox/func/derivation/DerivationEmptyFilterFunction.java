/*
 * Reuses the allocation empty-row filter unchanged for derivation; it adds no members, so the row
 * structure and ordinary measure numbers go straight to the parent constructor.
 */
package kd.fi.pa.enginealgox.func.derivation;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.fi.pa.enginealgox.func.allocation.AllocationEmptyFilterFunction;

/**
 * 清除空对象：与分摊相同的规则，用于模型的普通度量
 */
public class DerivationEmptyFilterFunction extends AllocationEmptyFilterFunction {

    private static final long serialVersionUID = 5583021894417139472L;

    public DerivationEmptyFilterFunction(RowMeta rowMeta, List<String> ordinaryMeasureNumberList) {
        super(rowMeta, ordinaryMeasureNumberList);
    }
}
