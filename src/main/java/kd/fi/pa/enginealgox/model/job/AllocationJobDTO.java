/*
 * Builds the two inputs an allocation job reads: a sender OrmInput and a receiver list of string
 * maps. Both come from the same allocation rule, analysis model and log parameter map held by the
 * business DTO. They are built once, sender first, in the constructor and kept in final fields, so
 * the getters return the same objects on every call.
 */
package kd.fi.pa.enginealgox.model.job;

import java.util.List;
import java.util.Map;

import kd.bos.algo.input.OrmInput;
import kd.fi.pa.engine.executor.AllocationReceiverBuildExecutor;
import kd.fi.pa.engine.executor.AllocationSenderBuildExecutor;
import kd.fi.pa.enginealgox.model.business.AllocationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

public class AllocationJobDTO {

    private final OrmInput senderOrmInput;
    private final List<Map<String, String>> receiverList;

    /**
     * Construction does all the building work, so a missing rule, model or log config in the
     * business DTO fails here with a null dereference rather than later in the job.
     */
    public AllocationJobDTO(AllocationBusinessDTO allocationBusinessDTO) {
        this.senderOrmInput = buildSender(allocationBusinessDTO);
        this.receiverList = buildReceiver(allocationBusinessDTO);
    }

    private OrmInput buildSender(AllocationBusinessDTO allocationBusinessDTO) {
        AllocationRuleConfigDTO allocationRuleConfigDTO = allocationBusinessDTO.getAllocationRuleConfigDTO();
        AnalysisModelConfigDTO modelConfigDTO = allocationBusinessDTO.getModelConfigDTO();
        LogConfigDTO logConfigDTO = allocationBusinessDTO.getLogConfigDTO();
        // The executor takes the rule and analysis model, while buildAlgoX takes the log config's
        // parameter map, so both inputs share one set of run parameters.
        AllocationSenderBuildExecutor senderBuildExecutor = new AllocationSenderBuildExecutor(allocationRuleConfigDTO.getAllocationRule(), modelConfigDTO.getAnalysisModel());
        return senderBuildExecutor.buildAlgoX(logConfigDTO.getParamMap());
    }

    private List<Map<String, String>> buildReceiver(AllocationBusinessDTO allocationBusinessDTO) {
        AllocationRuleConfigDTO allocationRuleConfigDTO = allocationBusinessDTO.getAllocationRuleConfigDTO();
        AnalysisModelConfigDTO modelConfigDTO = allocationBusinessDTO.getModelConfigDTO();
        LogConfigDTO logConfigDTO = allocationBusinessDTO.getLogConfigDTO();
        // The receiver side mirrors buildSender with the receiver executor, but the result is a
        // list of maps held in memory instead of a query input.
        AllocationReceiverBuildExecutor receiverBuildExecutor = new AllocationReceiverBuildExecutor(allocationRuleConfigDTO.getAllocationRule(), modelConfigDTO.getAnalysisModel());
        return receiverBuildExecutor.buildAlgoX(logConfigDTO.getParamMap());
    }

    public OrmInput getSenderOrmInput() {
        return this.senderOrmInput;
    }

    public List<Map<String, String>> getReceiverList() {
        return this.receiverList;
    }

}
