/*
 * Wraps a RowMeta so callers can get PARowXProcessor views that read and write RowX values by
 * field name. addFields derives a wider structure and leaves this one unchanged. The create
 * methods either wrap a row as is, wrap a copy, make a blank row, or build a row of this structure
 * from another processor by matching field names.
 */
package kd.fi.pa.algox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * 行结构构造器：按字段名读写 RowX；返回的构造器与处理器均为新对象
 */
public class PARowMetaBuilder implements Serializable {

    private static final long serialVersionUID = -6640135209367402207L;

    private final RowMeta rowMeta;

    public PARowMetaBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * 本结构追加字段 (已有的字段名跳过)，本构造器不变
     */
    public PARowMetaBuilder addFields(Field... fields) {
        List<Field> fieldList = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        for (Field field : fields) {
            // The name check ignores case and also sees fields added earlier in this loop, so
            // "Amount" is skipped when "amount" already exists or was passed just before.
            if (fieldList.stream().noneMatch(f -> f.getName().equalsIgnoreCase(field.getName()))) {
                fieldList.add(field);
            }
        }
        return new PARowMetaBuilder(new RowMeta(fieldList.toArray(new Field[0])));
    }

    /**
     * 包装给定行 (不复制)
     */
    public PARowXProcessor create(RowX rowX) {
        return new PARowXProcessor(rowMeta, rowX);
    }

    /**
     * 包装给定行的副本
     */
    public PARowXProcessor createCopy(RowX rowX) {
        return new PARowXProcessor(rowMeta, rowX.copy());
    }

    /**
     * 本结构的新行，值全为 null
     */
    public PARowXProcessor createNew() {
        return new PARowXProcessor(rowMeta, new RowX(rowMeta.getFieldCount()));
    }

    /**
     * 本结构的新行，各字段按名取自 source (source 无此字段则为 null)
     */
    public PARowXProcessor createConversion(PARowXProcessor source) {
        PARowXProcessor processor = createNew();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            // Fills by this structure's field positions; a name the source lacks gives null
            // through getValueSpecial, and values are copied without type conversion.
            processor.getRowX().set(i, source.getValueSpecial(rowMeta.getField(i).getName()));
        }
        return processor;
    }
}
