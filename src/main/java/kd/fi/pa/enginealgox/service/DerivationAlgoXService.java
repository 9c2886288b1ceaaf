/*
 * Builds and runs one AlgoX job that derives receiver-side dimension values for sender rows and
 * writes the results to the analysis model's detail table. The business DTO holds the
 * configuration and row metas, and the job DTO built from it supplies the sender, receiver and
 * optional dimension ORM inputs. Inside one JobSession the sender rows are filtered, and the
 * receiver rows are optionally joined with dimension data and then mapped. The two sides are
 * co-grouped on the rule's source-field pairs, and the result is mapped to the detail row layout.
 * The session is committed with a two-hour timeout only after the whole pipeline and its output
 * are declared.
 */
package kd.fi.pa.enginealgox.service;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DbOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.enums.DerivationTypeEnum;
import kd.fi.pa.enginealgox.func.BasicResultMapFunction;
import kd.fi.pa.enginealgox.func.derivation.DerivationDetailCoGroupFunction;
import kd.fi.pa.enginealgox.func.derivation.DerivationEmptyFilterFunction;
import kd.fi.pa.enginealgox.func.derivation.DerivationOtherMapFunction;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.model.job.DerivationJobDTO;
import kd.fi.pa.enginealgox.utils.FieldUtil;

public class DerivationAlgoXService {

    private static final Log logger = LogFactory.getLog(DerivationAlgoXService.class);


    /**
     * Builds the business DTO from the config manager and delegates, so the begin and end logs
     * bracket the whole run, including the commit.
     */
    public void execute(ConfigDTOManager configDTOManager){
        logger.info("[FI-PA]AlgoXExecute DerivationAlgoXService execute begin!");
        execute(new DerivationBusinessDTO(configDTOManager));
        logger.info("[FI-PA]AlgoXExecute DerivationAlgoXService execute end!");
    }

    public void execute(DerivationBusinessDTO derivationBusinessDTO){
        // The job DTO is built from the business DTO and supplies every ORM input that process and
        // processReceiverDataSetX read from the session.
        DerivationJobDTO derivationJobDTO = new DerivationJobDTO(derivationBusinessDTO);
        logger.info("[FI-PA]AlgoXExecute DerivationAlgoXService create DTO end!");
        JobSession jobSession = AlgoX.createSession( "pa_business_derivation",
                ResManager.loadKDString("盈利能力分析业务处理-推导", "DerivationAlgoXService_0", "fi-pa-business"));
        // process only declares datasets and the output on the session, so it has to run before
        // commit. If the order were reversed, the commit would have no output to write.
        this.process(jobSession, derivationBusinessDTO, derivationJobDTO);
        //数据输出
        jobSession.commit(2, TimeUnit.HOURS);
        logger.info("[FI-PA]AlgoXExecute DerivationAlgoXService create JOB end!");
    }

    private void process(JobSession jobSession, DerivationBusinessDTO derivationBusinessDTO, DerivationJobDTO derivationJobDTO){
        logger.info("[FI-PA]AlgoXExecute DerivationAlgoXService process SESSION start!");
        //处理入口数据源
        DataSetX detailDataSetX = this.pretreatmentDetailData(jobSession, derivationBusinessDTO, derivationJobDTO);

        // 明细 输出
        DataSetX addDetailResultDataSetX = detailDataSetX.map(new BasicResultMapFunction(detailDataSetX.getRowMeta(), derivationBusinessDTO.getModelDetailRowMeta()));
        // The mapped detail rows go to the detail DbOutput held by the business DTO, which is the
        // only output this job declares.
        DbOutput insertModelDbOutput = derivationBusinessDTO.getModelDetailDbOutput();
        addDetailResultDataSetX.output(insertModelDbOutput);

        logger.info("[FI-PA]AlgoXExecute DerivationAlgoXService process SESSION end!");
    }

    /**
     * Sender rows keep only those that DerivationEmptyFilterFunction accepts, given the ordinary
     * measure numbers. Receiver rows come from processReceiverDataSetX and are reshaped by
     * DerivationOtherMapFunction using the derivation mode and both target fields. Both sides are
     * then co-grouped, and DerivationDetailCoGroupFunction receives the log ids, the model entity,
     * the measure lists and the target field maps.
     */
    private DataSetX pretreatmentDetailData(JobSession jobSession, DerivationBusinessDTO derivationBusinessDTO, DerivationJobDTO derivationJobDTO){
        DerivationRuleConfigDTO derivationRuleConfigDTO = derivationBusinessDTO.getDerivationRuleConfigDTO();
        //模型配置
        AnalysisModelConfigDTO modelConfigDTO = derivationBusinessDTO.getModelConfigDTO();
        //日志配置
        LogConfigDTO logConfigDTO = derivationBusinessDTO.getLogConfigDTO();

        //接入输入源，构建dataset
        DataSetX summaryDataSetX = jobSession.fromInput(derivationJobDTO.getSenderOrmInput());
        //清除空对象
        DataSetX summaryResultDataSetX =  summaryDataSetX.filter(new DerivationEmptyFilterFunction(summaryDataSetX.getRowMeta(), derivationBusinessDTO.getOrdinaryMeasureNumberList()));

        //构造接收方维度值
        DataSetX otherDataSetX = this.processReceiverDataSetX(jobSession, derivationBusinessDTO, derivationJobDTO);

        //接收方维度值需要进行一次翻译工作
        DataSetX otherResultDataSetX = otherDataSetX.map(new DerivationOtherMapFunction(otherDataSetX.getRowMeta(),
                derivationBusinessDTO.getOtherRowMeta(), derivationRuleConfigDTO.getDerivationMode(),
                derivationRuleConfigDTO.getTargetField(), derivationRuleConfigDTO.getmTargetField()));

        //处理汇总和明细，如果已经存在则覆盖，不存在则保留新增
        CoGroupDataSetX coGroupDataSetX = summaryResultDataSetX.coGroup(otherResultDataSetX,
                new DerivationDetailCoGroupFunction(summaryResultDataSetX.getRowMeta(), otherResultDataSetX.getRowMeta(),
                        logConfigDTO.getExecutorLog().getLogId(), logConfigDTO.getExecutorLog().getRuleExecutionLogId(),
                        modelConfigDTO.getModelEntityNumber(), modelConfigDTO.getModelMeasureNumberList(),
                        derivationBusinessDTO.getOrdinaryMeasureNumberList(), derivationRuleConfigDTO.getTargetFieldMap(),
                        derivationRuleConfigDTO.getTargetFieldDVMap()));

        //添加CoGroup匹配字段
        for(Map.Entry<String, String> entry : derivationRuleConfigDTO.getSourceFieldMap().entrySet()){
            // Each source-field entry adds one matching key, with the map key and the map value as
            // the paired columns. Each on call returns the dataset that the next entry extends, so
            // the reassignment is needed, and an empty map adds no key at all.
            coGroupDataSetX = coGroupDataSetX.on(entry.getKey(), entry.getValue());
        }

        // The co-group is returned as a plain DataSetX so that process can map it like any other
        // dataset.
        return coGroupDataSetX;
    }

    /**
     * Always starts from the receiver ORM input. Only in mapping-table mode, and only when the job
     * DTO offers a dimension input, are the receiver rows joined with dimension data so that they
     * carry dimension values.
     */
    private DataSetX processReceiverDataSetX(JobSession jobSession, DerivationBusinessDTO derivationBusinessDTO, DerivationJobDTO derivationJobDTO){
        DerivationRuleConfigDTO derivationRuleConfigDTO = derivationBusinessDTO.getDerivationRuleConfigDTO();
        //获取推导方式
        String derivationMode = derivationRuleConfigDTO.getDerivationMode();

        //接入输入源，构建dataset
        DataSetX receiverDataSetX =  jobSession.fromInput(derivationJobDTO.getReceiverOrmInput());

        // The rule's mode string is turned into the enum, and only DERIVATION_MAPPING_TABLE can
        // lead to the join below.
        DerivationTypeEnum derivationTypeEnum = DerivationTypeEnum.getDerivationTypeEnum(derivationMode);

        if(derivationTypeEnum == DerivationTypeEnum.DERIVATION_MAPPING_TABLE){
            //判断是否要做关联查询，不关联的情形：1，没有配置公式，2，不是按来源列转成跟目标端相同的维度筛选
            OrmInput ormInput = derivationJobDTO.getDimensionOrmInput();
            // A null dimension input means no join is needed, so the receiver dataset is returned
            // exactly as read.
            if(ormInput != null){
                //处理接收方数据集，翻译成维度值
                String mTargetField = derivationRuleConfigDTO.getmTargetField();
                String targetField = derivationRuleConfigDTO.getTargetField();

                //对于映射表关联没有做成动态改造的情形需要进行处理
                String mTargetFieldFormat = FieldUtil.otherFormat(mTargetField);
                String targetFieldFormat = FieldUtil.dimFormat(targetField);

                DataSetX dimDataSetX = jobSession.fromInput(ormInput);
                // The joined dataset replaces the receiver dataset, so the caller's map function
                // sees the combined row meta.
                receiverDataSetX = receiverDataSetX.join(dimDataSetX).on(mTargetFieldFormat, targetFieldFormat);
            }
        }

        return receiverDataSetX;
    }

}
