/*
 * Row mapper for the algox pipeline: both row metas are wrapped in builders once, at construction.
 * Each call to map reads the incoming row through the source builder and fills a fresh row built
 * from the target meta.
 */
package kd.fi.pa.enginealgox.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;

/**
 * 转换为结果表字段：目标行各字段按名取源行的值 (源行无此字段则为 null)，并转换为目标字段类型
 */
public class BasicResultMapFunction extends MapFunction {

    private static final long serialVersionUID = -2171695393870283367L;

    private final PARowMetaBuilder sourceRowMetaBuilder;

    private final PARowMetaBuilder targetRowMetaBuilder;

    public BasicResultMapFunction(RowMeta sourceRowMeta, RowMeta targetRowMeta) {
        this.sourceRowMetaBuilder = new PARowMetaBuilder(sourceRowMeta);
        this.targetRowMetaBuilder = new PARowMetaBuilder(targetRowMeta);
    }

    @Override
    public RowX map(RowX rowX) {
        PARowXProcessor sourceRowXProcessor = sourceRowMetaBuilder.create(rowX);
        PARowXProcessor targetRowXProcessor = targetRowMetaBuilder.createNew();
        // The loop runs over target field names only, so source fields the target lacks are
        // dropped and the output follows the target's field order.
        for (String name : targetRowMetaBuilder.getRowMeta().getFieldNames()) {
            targetRowXProcessor.updateValueSpecial(name, sourceRowXProcessor.getValueSpecial(name));
        }
        return targetRowXProcessor.getRowX();
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Reports the target meta, matching the rows map builds.
        return targetRowMetaBuilder.getRowMeta();
    }
}
