/*
 * Builds the AlgoX input for the receiver side of a derivation rule, choosing its source by the
 * rule's derivation mode. Mapping-relationship mode reads the source/target text pairs stored in
 * one pa_mappingrelationship record. Mapping-table mode reads the rule's mapping entity, selecting
 * the formatted source field of every source entry plus the target field of the first target
 * entry. In that mode, rows are limited to enabled ones when the entity has an "enable" field.
 */
package kd.fi.pa.engine.executor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enginealgox.utils.ModelUtil;

/**
 * @Description 推演接收方构建
 */
public class DerivationReceiverBuildExecutor {
    private static final Log logger = LogFactory.getLog(DerivationReceiverBuildExecutor.class);

    private static final String ALGO_KEY = DerivationReceiverBuildExecutor.class.getName();
    private final DerivationRule derivationRule;
    private final DynamicObject analysisModel;

    public DerivationReceiverBuildExecutor(DerivationRule derivationRule, DynamicObject analysisModel) {
        this.derivationRule = derivationRule;
        this.analysisModel = analysisModel;
    }


    /**
     * For any mode constant other than the two handled cases, `ormInput` stays null, and null is
     * logged and returned.
     */
    public OrmInput buildAlgoX(Map<String, Object> paramMap) {
        String derivationMode = derivationRule.getDerivationMode();
        OrmInput ormInput = null;
        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationMode);
        switch (derivationTypeEnum) {
            case DERIVATION_MAPPING_RELATIONSHIP:
                ormInput = getReceiverDataByMappingRelationship();
                break;
            case DERIVATION_MAPPING_TABLE:
                ormInput = getReceiverDataByMappingTable();
                break;
        }
        logger.info(String.format("[FI-PA]DerivationReceiverBuildExecutor BuildAlgoX success! ormInput:%s", ormInput));
        return ormInput;
    }

    /**
     * 从映射关系中过滤
     */
    private OrmInput getReceiverDataByMappingRelationship() {
        // The entry columns are aliased to source_dimtext and target_dimtext, which are the column
        // names the returned input exposes.
        String selectFields = "entryentity.sourcedimtext source_dimtext,entryentity.targetdimtext target_dimtext";
        Long relationShipId = derivationRule.getMappingRelationShip().getLong("id");
        // Filtering on the relationship's id restricts the read to that single record's entry
        // rows.
        QFilter idFilter = new QFilter("id", "=", relationShipId);
        return new OrmInput(ALGO_KEY,"pa_mappingrelationship",selectFields,new QFilter[]{idFilter});
    }


    /**
     * 从基础数据中获取数据
     */
    private OrmInput getReceiverDataByMappingTable() {
        String entityNumber = derivationRule.getMappingMapType();
        String selectFields = String.join(",",getBaseDataField());
        QFilter[] qFilter = getBaseDataQFilter();
        return new OrmInput(ALGO_KEY, entityNumber,selectFields,qFilter);
    }

    /**
     * 获取基础数据字段
     */
    private Set<String> getBaseDataField() {
        // A Set drops duplicates, so a source and target field that format to the same alias are
        // selected once. Iteration order of a HashSet is not fixed, so the column order of the
        // select string can vary.
        Set<String> fieldSet= new HashSet<>();
        DynamicObjectCollection mtSourceEntryEntity = derivationRule.getMtSourceEntryEntity();
        for (DynamicObject dy:mtSourceEntryEntity) {
            String mSourceField = dy.getString("mt_m_sourcefield_number");
            String mSourceFieldFormat = FieldUtil.otherFormatAlias(mSourceField);
            fieldSet.add(mSourceFieldFormat);
        }
        DynamicObjectCollection mtTargetEntryEntity = derivationRule.getMtTargetEntryEntity();
        // Only the first target entry contributes a field; an empty target collection throws
        // IndexOutOfBoundsException here.
        DynamicObject dy = mtTargetEntryEntity.get(0);
        String mTargetField = dy.getString("mt_m_targetfield_number");
        String mTargetFieldFormat = FieldUtil.otherFormatAlias(mTargetField);
        fieldSet.add(mTargetFieldFormat);

        return fieldSet;
    }

    /**
     * 映射表有启用字段时，只取启用的数据
     */
    private QFilter[] getBaseDataQFilter() {
        // With no "enable" field, an empty filter array is returned and every row of the mapping
        // entity is read.
        if(ModelUtil.isExistField(derivationRule.getMappingMapType(),"enable")){
            return new QFilter[]{new QFilter("enable","=","1")};
        }
        return new QFilter[]{};
    }
}
