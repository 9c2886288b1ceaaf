/*
 * Converts each row of the other data set into a row of the target meta, based on the configured
 * derivation mode. In mapping-relationship mode, the JSON texts in source_dimtext and
 * target_dimtext are parsed, and each key/value pair is written into a new empty row under a name
 * from FieldUtil.sourceFormat or FieldUtil.targetFormat. In mapping-table mode, the source row is
 * converted into the target meta, and the value of the targetField dimension is copied into the
 * mTargetField column. Any other mode returns null instead of a row.
 */
package kd.fi.pa.enginealgox.func.derivation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.enginealgox.utils.FieldUtil;

/**
 * 衍生关联维度映射Map
 */
public class DerivationOtherMapFunction extends MapFunction {

    private static final long serialVersionUID = 7834761270595708366L;

    /**
     * 模型表行元信息构建工具
     */
    protected final PARowMetaBuilder sourcePARowMetaBuilder;

    /**
     * 目标表行元信息构建工具
     */
    protected final PARowMetaBuilder targetPARowMetaBuilder;

    /**
     * 衍生方式
     */
    private final String derivationMode;

    /**
     * 目标模型维度
     */
    private final String targetField;

    /**
     * 目标表维度
     */
    private final String mTargetField;

    /**
     * 衍生Map函数
     *
     * @param sourceRowMeta
     * @param targetRowMeta
     * @param derivationMode
     * @param targetField
     * @param mTargetField
     */
    public DerivationOtherMapFunction(RowMeta sourceRowMeta, RowMeta targetRowMeta, String derivationMode,
                                      String targetField, String mTargetField) {
        // 行元范围构造器
        this.sourcePARowMetaBuilder = new PARowMetaBuilder(sourceRowMeta);
        this.targetPARowMetaBuilder = new PARowMetaBuilder(targetRowMeta);

        // 衍生方式
        this.derivationMode = derivationMode;

        // 目标字段
        this.targetField = targetField;

        // 目标字段
        this.mTargetField = mTargetField;
    }

    @Override
    public RowX map(RowX rowX) {
        // 源数据行对象
        PARowXProcessor rowXProcessor = sourcePARowMetaBuilder.create(rowX);

        // 判断衍生方式
        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationMode);
        // The mode string is resolved again on every call to map, but its value is fixed per
        // instance, so every row takes the same branch.
        switch (derivationTypeEnum) {
            case DERIVATION_MAPPING_RELATIONSHIP:
                // 映射维度
                String sourceDimText = (String) rowXProcessor.getValue("source_dimtext");
                String targetDimText = (String) rowXProcessor.getValue("target_dimtext");

                // 解析文本
                Map<String, Object> sourceDimMap = JSON.parseObject(sourceDimText,
                        new TypeReference<Map<String, Object>>() {
                        });
                Map<String, Object> targetDimMap = JSON.parseObject(targetDimText,
                        new TypeReference<Map<String, Object>>() {
                        });

                // 构建目标行
                PARowXProcessor mappingShipRowXProcessor = targetPARowMetaBuilder.createNew();

                // 初始化维度信息
                sourceDimMap.forEach((field, value) -> {
                    // Source-side keys and target-side keys go through different formatters,
                    // sourceFormat and targetFormat, before being written with updateValueSpecial.
                    String fieldFormat = FieldUtil.sourceFormat(field);
                    mappingShipRowXProcessor.updateValueSpecial(fieldFormat, value);
                });

                // 初始化维度信息
                targetDimMap.forEach((field, value) -> {
                    String fieldFormat = FieldUtil.targetFormat(field);
                    mappingShipRowXProcessor.updateValueSpecial(fieldFormat, value);
                });

                // 获取目标行数据
                return mappingShipRowXProcessor.getRowX();
            case DERIVATION_MAPPING_TABLE:
                // 映射表
                // 构造新行
                PARowXProcessor tableRowXProcessor = targetPARowMetaBuilder.createConversion(rowXProcessor);

                // 目标维度值
                Object mTargetFormatValue = rowXProcessor.getValue(FieldUtil.dimValueFormat(targetField));
                // A null dimension value is not written, so the target column keeps whatever
                // createConversion carried over from the source row.
                if (mTargetFormatValue != null) {
                    tableRowXProcessor.updateValue(FieldUtil.otherValueFormat(mTargetField), mTargetFormatValue);
                }

                // 获取目标行数据
                return tableRowXProcessor.getRowX();
            // Any mode other than the two handled ones produces a null result for the row.
            default:
                return null;
        }
    }

    /**
     * 获取结果行元信息
     *
     * @return
     */
    @Override
    public RowMeta getResultRowMeta() {
        return targetPARowMetaBuilder.getRowMeta();
    }
}
