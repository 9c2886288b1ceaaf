/*
 * Clears and rolls back an analysis model's main-table and detail-table rows in the fias database
 * through AlgoX jobs. Both operations build the same row conditions: fdel equal to -1, plus org
 * and period conditions whose column names are the numberMap entries prefixed with f. Matching fid
 * values are read as inputs and fed into statements the builder generates. clean uses an update
 * built with fdel set to 0, and rollback deletes the matched rows and the rule execution detail
 * rows pointing at matched detail ids. Each public operation opens its own session and commits it
 * with a two-hour limit.
 */
package kd.fi.pa.enginealgox.service;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.output.DbOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.algox.PASQLBuilder;
import kd.fi.pa.enginealgox.model.business.CommonBusinessDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;

/**
 * @description 通用AlgoX业务操作
 */
public class CommonAlgoXService {

    private static final Log logger = LogFactory.getLog(CommonAlgoXService.class);

    /**
     * Fully qualified class name, used as the algo key of every DbInput built here.
     */
    private static final String ALGO_KEY = CommonAlgoXService.class.getName();

    /**
     * 根据ConfigDTOManager清理
     *
     * @param configDTOManager configDTOManager
     */
    public void clean(ConfigDTOManager configDTOManager) {
        logger.info("[FI-PA]AlgoXExecute CommonAlgoXService clean begin!");
        // The ConfigDTOManager overloads only add begin and end log lines around the DTO overload.
        clean(new CommonBusinessDTO(configDTOManager));
        logger.info("[FI-PA]AlgoXExecute CommonAlgoXService clean end!");
    }

    /**
     * 根据CommonBusinessDTO清理
     *
     * @param commonBusinessDTO commonBusinessDTO
     */
    public void clean(CommonBusinessDTO commonBusinessDTO) {
        // 模型配置
        String modelTableNumber = commonBusinessDTO.getModelConfigDTO().getModelTableNumber();
        String modelDetailTableNumber = commonBusinessDTO.getModelConfigDTO().getModelDetailTableNumber();
        // 日志配置
        Map<String, Object> paramMap = commonBusinessDTO.getLogConfigDTO().getParamMap();
        // 字段映射
        Map<String, String> numberMap = commonBusinessDTO.getNumberMap();
        // PASQLBuilder构建第一个表达式
        PASQLBuilder modelSqlBuilder = new PASQLBuilder(modelTableNumber)
                .set("fdel", "0")
                .where()
                .eq("fdel", "-1");
        PASQLBuilder modelDetailSqlBuilder = new PASQLBuilder(modelDetailTableNumber)
                .set("fdel", "0")
                .where()
                .eq("fdel", "-1");
        // 业务单位
        Long orgId = (Long) paramMap.get("org_field");
        String orgNumber = numberMap.get("org_field");
        // The org condition is added only when an org id is present; a value that is not a Long
        // fails the cast above with a ClassCastException.
        if (orgId != null) {
            modelSqlBuilder.eq("f" + orgNumber, orgId.toString());
            modelDetailSqlBuilder.eq("f" + orgNumber, orgId.toString());
        }

        // 期间
        Long periodId = (Long) paramMap.get("period");
        Date startDate = (Date) paramMap.get("range_startdate");
        Date endDate = (Date) paramMap.get("range_enddate");
        String periodNumber = numberMap.get("period");
        // A period id takes precedence over dates; otherwise both dates give an inclusive range
        // and one date a one-sided bound. E.g. start date set and end date null adds period column
        // >= start date only. With no id and no dates no period condition is added, so every row
        // passing the other conditions matches.
        if (periodId != null) {
            modelSqlBuilder.eq("f" + periodNumber, periodId.toString());
            modelDetailSqlBuilder.eq("f" + periodNumber, periodId.toString());
        } else if (startDate != null && endDate != null) {
            modelSqlBuilder.betweenAnd("f" + periodNumber, DataType.DateType).params(startDate, endDate);
            modelDetailSqlBuilder.betweenAnd("f" + periodNumber, DataType.DateType).params(startDate, endDate);
        } else if (startDate != null) {
            modelSqlBuilder.largeEquals("f" + periodNumber, DataType.DateType).params(startDate);
            modelDetailSqlBuilder.largeEquals("f" + periodNumber, DataType.DateType).params(startDate);
        } else if (endDate != null) {
            // An end date alone is an inclusive bound, as in the full range.
            modelSqlBuilder.lessEquals("f" + periodNumber, DataType.DateType).params(endDate);
            modelDetailSqlBuilder.lessEquals("f" + periodNumber, DataType.DateType).params(endDate);
        }
        // 创建AlgoX会话
        JobSession jobSession = AlgoX.createSession("pa_business_clean",
                ResManager.loadKDString("盈利能力分析业务处理-数据清理",
                        "CommonAlgoXService_0", "fi-pa-business"));
        // 构建Input
        DbInput modelDbInput = new DbInput(ALGO_KEY, "fias", modelSqlBuilder.toSelectSQL("fid"),
                modelSqlBuilder.getParams(), new RowMeta(new Field[]{new Field("fid", DataType.LongType)}));
        DbInput modelDetailDbInput = new DbInput(ALGO_KEY, "fias", modelDetailSqlBuilder.toSelectSQL("fid"),
                modelDetailSqlBuilder.getParams(), new RowMeta(new Field[]{new Field("fid", DataType.LongType)}));
        // 生成DataSetX
        DataSetX modelDataSetX = jobSession.fromInput(modelDbInput);
        DataSetX modelDetailDataSetX = jobSession.fromInput(modelDetailDbInput);
        // 构建Output
        DbOutput modelDbOutput = new DbOutput("fias", modelSqlBuilder.getCommonUpdateSQL(), modelDataSetX.getRowMeta());
        DbOutput modelDetailDbOutput = new DbOutput("fias", modelDetailSqlBuilder.getCommonUpdateSQL(), modelDetailDataSetX.getRowMeta());
        // 执行model更新、detail更新
        modelDataSetX.output(modelDbOutput);
        // Both outputs are registered on the same session and are executed by the commit below.
        modelDetailDataSetX.output(modelDetailDbOutput);
        // 最终执行
        jobSession.commit(2, TimeUnit.HOURS);
    }

    /**
     * 根据ConfigDTOManager回滚
     *
     * @param configDTOManager configDTOManager
     */
    public void rollback(ConfigDTOManager configDTOManager) {
        logger.info("[FI-PA]AlgoXExecute CommonAlgoXService rollback begin!");
        rollback(new CommonBusinessDTO(configDTOManager));
        logger.info("[FI-PA]AlgoXExecute CommonAlgoXService rollback end!");
    }

    /**
     * 根据CommonBusinessDTO回滚
     *
     * @param commonBusinessDTO commonBusinessDTO
     */
    public void rollback(CommonBusinessDTO commonBusinessDTO) {
        // 模型配置
        String modelTableNumber = commonBusinessDTO.getModelConfigDTO().getModelTableNumber();
        String modelDetailTableNumber = commonBusinessDTO.getModelConfigDTO().getModelDetailTableNumber();
        // 日志配置
        Map<String, Object> paramMap = commonBusinessDTO.getLogConfigDTO().getParamMap();
        // 字段映射
        Map<String, String> numberMap = commonBusinessDTO.getNumberMap();
        // PASQLBuilder构建第一个表达式
        PASQLBuilder modelSqlBuilder = new PASQLBuilder(modelTableNumber)
                .where()
                .eq("fdel", "-1");
        PASQLBuilder modelDetailSqlBuilder = new PASQLBuilder(modelDetailTableNumber)
                .where()
                .eq("fdel", "-1");
        // 业务单位
        Long orgId = (Long) paramMap.get("org_field");
        String orgNumber = numberMap.get("org_field");
        if (orgId != null) {
            modelSqlBuilder.eq("f" + orgNumber, orgId.toString());
            modelDetailSqlBuilder.eq("f" + orgNumber, orgId.toString());
        }
        // 期间
        Long periodId = (Long) paramMap.get("period");
        Date startDate = (Date) paramMap.get("range_startdate");
        Date endDate = (Date) paramMap.get("range_enddate");
        String periodNumber = numberMap.get("period");
        if (periodId != null) {
            modelSqlBuilder.eq("f" + periodNumber, periodId.toString());
            modelDetailSqlBuilder.eq("f" + periodNumber, periodId.toString());
        } else if (startDate != null && endDate != null) {
            modelSqlBuilder.betweenAnd("f" + periodNumber, DataType.DateType).params(startDate, endDate);
            modelDetailSqlBuilder.betweenAnd("f" + periodNumber, DataType.DateType).params(startDate, endDate);
        } else if (startDate != null) {
            modelSqlBuilder.largeEquals("f" + periodNumber, DataType.DateType).params(startDate);
            modelDetailSqlBuilder.largeEquals("f" + periodNumber, DataType.DateType).params(startDate);
        } else if (endDate != null) {
            modelSqlBuilder.lessEquals("f" + periodNumber, DataType.DateType).params(endDate);
            modelDetailSqlBuilder.lessEquals("f" + periodNumber, DataType.DateType).params(endDate);
        }
        // PASQLBuilder构建日志删除
        PASQLBuilder logSqlBuilder = new PASQLBuilder("t_pa_ruleexecdetail")
                .where()
                .in("ftarget_id", new Object[]{modelDetailSqlBuilder.toSelectSQL("fid")})
                .params(modelSqlBuilder.getParams());
        // 创建AlgoX会话
        JobSession jobSession = AlgoX.createSession("pa_business_rollback",
                ResManager.loadKDString("盈利能力分析业务处理-数据回滚",
                        "CommonAlgoXService_1", "fi-pa-business"));
        // 构建Input
        DbInput modelDbInput = new DbInput(ALGO_KEY, "fias", modelSqlBuilder.toSelectSQL("fid"),
                modelSqlBuilder.getParams(), new RowMeta(new Field[]{new Field("fid", DataType.LongType)}));
        DbInput modelDetailDbInput = new DbInput(ALGO_KEY, "fias", modelDetailSqlBuilder.toSelectSQL("fid"),
                modelDetailSqlBuilder.getParams(), new RowMeta(new Field[]{new Field("fid", DataType.LongType)}));
        // The log input selects the fid values of those execution detail rows, which the log
        // delete output then consumes.
        DbInput logDbInput = new DbInput(ALGO_KEY, "fias", logSqlBuilder.toSelectSQL("fid"),
                logSqlBuilder.getParams(), new RowMeta(new Field[]{new Field("fid", DataType.LongType)}));
        // 生成DataSetX
        DataSetX modelDataSetX = jobSession.fromInput(modelDbInput);
        DataSetX modelDetailDataSetX = jobSession.fromInput(modelDetailDbInput);
        DataSetX logDataSetX = jobSession.fromInput(logDbInput);
        // 构建Output
        DbOutput modelDbOutput = new DbOutput("fias", modelSqlBuilder.getCommonDeleteSQL(), modelDataSetX.getRowMeta());
        DbOutput modelDetailDbOutput = new DbOutput("fias", modelDetailSqlBuilder.getCommonDeleteSQL(), modelDetailDataSetX.getRowMeta());
        DbOutput logDbOutput = new DbOutput("fias", logSqlBuilder.getCommonDeleteSQL(), logDataSetX.getRowMeta());
        // 执行model删除、detail删除、log删除
        modelDataSetX.output(modelDbOutput);
        modelDetailDataSetX.output(modelDetailDbOutput);
        // All three deletes belong to one session and run on the commit below.
        logDataSetX.output(logDbOutput);
        // 最终执行
        jobSession.commit(2, TimeUnit.HOURS);
    }

}
