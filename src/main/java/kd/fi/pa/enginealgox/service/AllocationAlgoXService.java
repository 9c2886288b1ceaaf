/*
 * Runs an allocation as an AlgoX job. Configuration is wrapped into a business DTO, and a job DTO
 * builds the sender input and receiver list. A session pipeline reads the sender rows and drops
 * rows whose allocation measures are empty. It expands each remaining row into detail rows against
 * the receivers, maps them onto the model detail layout and outputs them to the detail table.
 * process only declares this pipeline on the session, and commit is called afterwards with a
 * two-hour wait limit.
 */
package kd.fi.pa.enginealgox.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.output.DbOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.allocation.AllocationDetailFlatMapFunction;
import kd.fi.pa.enginealgox.func.allocation.AllocationEmptyFilterFunction;
import kd.fi.pa.enginealgox.model.business.AllocationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.model.job.AllocationJobDTO;

public class AllocationAlgoXService {

    private static final Log logger = LogFactory.getLog(AllocationAlgoXService.class);

    public void execute(ConfigDTOManager configDTOManager) {
        logger.info("[FI-PA]AlgoXExecute AllocationAlgoXService execute begin!");
        this.execute(new AllocationBusinessDTO(configDTOManager));
        logger.info("[FI-PA]AlgoXExecute AllocationAlgoXService execute end!");
    }

    /**
     * The job DTO is built before the session is created, so a failure while building inputs
     * happens before any session exists.
     */
    public void execute(AllocationBusinessDTO allocationBusinessDTO) {
        AllocationJobDTO allocationJobDTO = new AllocationJobDTO(allocationBusinessDTO);
        logger.info("[FI-PA]AlgoXExecute AllocationAlgoXService create DTO end!");

        JobSession jobSession = AlgoX.createSession("pa_business_allocation", ResManager.loadKDString("盈利能力分析业务处理-分摊", "AllocationAlgoXService_0", "fi-pa-business"));
        this.process(jobSession, allocationBusinessDTO, allocationJobDTO);
        // Commit has to follow process so that the output declared there is part of the committed
        // job; the wait is capped at two hours.
        jobSession.commit(2, TimeUnit.HOURS);

        logger.info("[FI-PA]AlgoXExecute AllocationAlgoXService create JOB end!");
    }

    private void process(JobSession jobSession, AllocationBusinessDTO allocationBusinessDTO, AllocationJobDTO allocationJobDTO) {
        logger.info("[FI-PA]AlgoXExecute AllocationAlgoXService process SESSION start!");
        DataSetX detailDataSetX = this.pretreatmentDetailData(jobSession, allocationBusinessDTO, allocationJobDTO);
        // 转换为结果表字段
        DataSetX addDetailResultDataSetX = detailDataSetX.map(new BasicResultMapFunction(detailDataSetX.getRowMeta(), allocationBusinessDTO.getModelDetailRowMeta()));
        DbOutput insertModelDbOutput = allocationBusinessDTO.getModelDetailDbOutput();
        // 插入明细表
        addDetailResultDataSetX.output(insertModelDbOutput);
        logger.info("[FI-PA]AlgoXExecute AllocationAlgoXService process SESSION end!");
    }

    private DataSetX pretreatmentDetailData(JobSession jobSession, AllocationBusinessDTO allocationBusinessDTO, AllocationJobDTO allocationJobDTO) {
        AllocationRuleConfigDTO allocationRuleConfigDTO = allocationBusinessDTO.getAllocationRuleConfigDTO();
        AnalysisModelConfigDTO modelConfigDTO = allocationBusinessDTO.getModelConfigDTO();
        LogConfigDTO logConfigDTO = allocationBusinessDTO.getLogConfigDTO();
        // 获取OrmInput
        DataSetX summaryDataSetX = jobSession.fromInput(allocationJobDTO.getSenderOrmInput());

        // The receivers come from the job DTO as an in-memory list and are passed whole into the
        // flat-map function, not read as a session input.
        List<Map<String, String>> receiverList = allocationJobDTO.getReceiverList();
        // 过滤分摊度量为空的行
        DataSetX summaryResultDataSetX = summaryDataSetX.filter(new AllocationEmptyFilterFunction(summaryDataSetX.getRowMeta(), allocationRuleConfigDTO.getAllocationMeasureNumberList()));
        // The expansion works on the filtered row meta and carries the executor log id, the rule
        // execution log id and the model entity number. It is also given both measure number lists
        // and the receivers; as a flatMap, each input row can yield zero or more detail rows.
        AllocationDetailFlatMapFunction allocationDetailFlatMapFunction = new AllocationDetailFlatMapFunction(summaryResultDataSetX.getRowMeta(), logConfigDTO.getExecutorLog().getLogId(), logConfigDTO.getExecutorLog().getRuleExecutionLogId(), modelConfigDTO.getModelEntityNumber(), allocationRuleConfigDTO.getAllocationMeasureNumberList(), modelConfigDTO.getModelMeasureNumberList(), receiverList);
        return summaryResultDataSetX.flatMap(allocationDetailFlatMapFunction);
    }

}
