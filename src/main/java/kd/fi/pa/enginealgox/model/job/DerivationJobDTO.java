/*
 * Prepares three data sources for a derivation run from one business bundle. The derivation
 * executors build the sender and receiver OrmInputs from the rule, the analysis model and the log
 * parameter map. A third, dimension OrmInput queries the value list for the rule's first target
 * entry. The constructor builds all three in that order and stores them in final fields. The
 * dimension input is null when there is no usable target entry or the dimension type matches
 * neither handled kind, so callers must check it.
 */
package kd.fi.pa.enginealgox.model.job;

import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.engine.executor.DerivationReceiverBuildExecutor;
import kd.fi.pa.engine.executor.DerivationSenderBuildExecutor;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.enginealgox.utils.ModelUtil;
import kd.fi.pa.enums.DimensionTypeEnum;

public class DerivationJobDTO {

    /**
     * The class name is used as the algo key for each OrmInput built directly in this class.
     */
    private static final String ALGO_KEY = DerivationJobDTO.class.getName();

    private final OrmInput senderOrmInput;
    private final OrmInput receiverOrmInput;
    private final OrmInput dimensionOrmInput;

    public DerivationJobDTO(DerivationBusinessDTO derivationBusinessDTO) {
        this.senderOrmInput = buildSender(derivationBusinessDTO);
        this.receiverOrmInput = buildReceiver(derivationBusinessDTO);
        this.dimensionOrmInput = buildDimension(derivationBusinessDTO);
    }

    private OrmInput buildSender(DerivationBusinessDTO derivationBusinessDTO) {
        DerivationRuleConfigDTO derivationRuleConfigDTO = derivationBusinessDTO.getDerivationRuleConfigDTO();
        AnalysisModelConfigDTO modelConfigDTO = derivationBusinessDTO.getModelConfigDTO();
        LogConfigDTO logConfigDTO = derivationBusinessDTO.getLogConfigDTO();
        DerivationSenderBuildExecutor senderBuildExecutor = new DerivationSenderBuildExecutor(derivationRuleConfigDTO.getDerivationRule(), modelConfigDTO.getAnalysisModel());
        return senderBuildExecutor.buildAlgoX(logConfigDTO.getParamMap());
    }

    private OrmInput buildReceiver(DerivationBusinessDTO derivationBusinessDTO) {
        DerivationRuleConfigDTO derivationRuleConfigDTO = derivationBusinessDTO.getDerivationRuleConfigDTO();
        AnalysisModelConfigDTO modelConfigDTO = derivationBusinessDTO.getModelConfigDTO();
        LogConfigDTO logConfigDTO = derivationBusinessDTO.getLogConfigDTO();
        DerivationReceiverBuildExecutor receiverBuildExecutor = new DerivationReceiverBuildExecutor(derivationRuleConfigDTO.getDerivationRule(), modelConfigDTO.getAnalysisModel());
        return receiverBuildExecutor.buildAlgoX(logConfigDTO.getParamMap());
    }

    /**
     * Only the first target entry is read and any later entries are ignored. Null is returned for
     * an empty entry list, a null first entry, or a dimension type outside the two handled
     * branches.
     */
    private OrmInput buildDimension(DerivationBusinessDTO derivationBusinessDTO) {
        DerivationRuleConfigDTO derivationRuleConfigDTO = derivationBusinessDTO.getDerivationRuleConfigDTO();
        DerivationRule derivationRule = derivationRuleConfigDTO.getDerivationRule();

        DynamicObjectCollection mtTargetEntryEntity = derivationRule.getMtTargetEntryEntity();

        if (mtTargetEntryEntity.isEmpty()) {
            return null;
        }
        DynamicObject dy = mtTargetEntryEntity.get(0);
        if (dy == null) {
            return null;
        }

        // The mt_target object is dereferenced without a check, so an entry whose target is unset
        // throws here instead of returning null.
        String dimensionType = dy.getDynamicObject("mt_target").getString("dimensiontype");
        String targetField = dy.getString("mt_targetfield_number");

        // Both aliases come from the same target field number and become the two selected columns;
        // for aliases A and B the select list is "A,B".
        String targetFieldFormat = FieldUtil.dimFormatAlias(targetField);
        String targetFieldValueFormat = FieldUtil.dimValueFormatAlias(targetField);

        DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimensionType);
        // Any dimension type that maps to neither DATABASE nor ASSISTANTDATA skips both branches
        // and reaches the final null.
        if (DimensionTypeEnum.DATABASE == dimensionTypeEnum) {
            String baseDataEntityNumber = dy.getString("mt_m_fieldtype_basedata");
            String selectFields = String.join(",", targetFieldFormat, targetFieldValueFormat);
            QFilter[] qFilters;
            // The enable filter is applied only when the base data entity has that field;
            // otherwise the empty filter array reads every row of the entity.
            if (ModelUtil.isExistField(baseDataEntityNumber, "enable")) {
                qFilters = new QFilter[]{new QFilter("enable", "=", "1")};
            } else {
                qFilters = new QFilter[0];
            }
            return new OrmInput(ALGO_KEY, baseDataEntityNumber, selectFields, qFilters);
        } else if (DimensionTypeEnum.ASSISTANTDATA == dimensionTypeEnum) {
            String assistantGroupNumber = dy.getString("mt_m_fieldtype_assistant");


            // Assistant data values sit in one shared detail entity, so rows are narrowed by both
            // enabled status and the configured group number.
            String assistantEntityNumber = "bos_assistantdata_detail";
            String selectFields = String.join(",", targetFieldFormat, targetFieldValueFormat);
            QFilter[] qFilters = new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("group.number", "=", assistantGroupNumber)};
            return new OrmInput(ALGO_KEY, assistantEntityNumber, selectFields, qFilters);
        }

        return null;
    }

    public OrmInput getSenderOrmInput() {
        return this.senderOrmInput;
    }

    public OrmInput getReceiverOrmInput() {
        return this.receiverOrmInput;
    }

    public OrmInput getDimensionOrmInput() {
        return this.dimensionOrmInput;
    }

}
