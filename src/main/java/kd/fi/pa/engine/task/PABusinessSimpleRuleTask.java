/*
 * Runs one rule of a business execution through the AlgoX services. The rule is resolved from
 * ruleType and ruleId. A serialized ConfigDTOManager is read from the distributed cache under a
 * key derived from executeLogId, its log config is refreshed, and the rule's own config is added.
 * Allocation or derivation then runs, followed by summary, and each step overwrites taskResult.
 * Stage-code changes are mirrored into the rule execution log's status.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.cache.DistributeCache;
import kd.fi.pa.common.cache.IDataCacheModule;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.engine.action.AllocationAction;
import kd.fi.pa.engine.action.DerivationAction;
import kd.fi.pa.engine.action.IPaAction;
import kd.fi.pa.engine.action.ValidateAction;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.service.RuleServiceFactory;
import kd.fi.pa.enginealgox.model.config.AllocationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.ConfigDTOEnum;
import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;
import kd.fi.pa.enginealgox.model.config.DerivationRuleConfigDTO;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;
import kd.fi.pa.enginealgox.service.AllocationAlgoXService;
import kd.fi.pa.enginealgox.service.DerivationAlgoXService;
import kd.fi.pa.enginealgox.service.SummaryAlgoXService;
import kd.fi.pa.enginealgox.utils.FieldUtil;
import kd.fi.pa.helper.PALogHelper;

public class PABusinessSimpleRuleTask extends IDataAbstractWorkTask<BusinessTaskResult> {

	private static final Log logger = LogFactory.getLog(PABusinessSimpleRuleTask.class);

	private final static DistributeCache DISTRIBUTE_CACHE = DistributeCache.getCache(IDataCacheModule.PA);

	/**
	 * Serves both as the ExecutorLog id and as the source of the cache key for the shared config
	 * manager.
	 */
	protected Long executeLogId;
	/** 规则执行实例Id **/
	protected Long executeRuleLogId;
	/** 规则Id **/
	protected Long ruleId;
	/** 规则类型 A-推导 B-分摊 其他-验证 **/
	protected String ruleType;
	/** 业务规则Id **/
	protected Long businessRuleId;
	protected Set<Long> accountIdSet;

	public PABusinessSimpleRuleTask(Serializable taskKey, Long executeLogId, Long executeRuleLogId, Long ruleId, String ruleType, Long businessRuleId, Set<Long> accountIdSet) {
		super(taskKey);
		this.executeLogId = executeLogId;
		this.executeRuleLogId = executeRuleLogId;
		this.ruleId = ruleId;
		this.ruleType = ruleType;
		this.businessRuleId = businessRuleId;
		this.accountIdSet = accountIdSet;
	}


	@Override
	protected BusinessTaskResult doTaskJob() {
		logger.info(String.format("[FI-PA]TaskExecute PABusinessSimpleRuleTask doTaskJob begin simpleTask:%s", this));
		executeAlgoX();
		logger.info(String.format("[FI-PA]TaskExecute PABusinessSimpleRuleTask doTaskJob end simpleTask:%s", this));
		return taskResult;
	}

	@Override
	protected void updateTaskStageCode(int newStageCode) {
		super.updateTaskStageCode(newStageCode);
		// Status writes run in a notSupported scope, apart from the transaction of the task's own
		// work.
		try (TXHandle h = TX.notSupported("updateExecuteRuleLogStatus")) {
			switch (newStageCode) {
				// Stage -9 and 10 mark the rule log FAILURE, 2 marks PROCESSING with the current
				// time, 9 copies the status from taskResult, and any other code only updates the
				// parent's stage. Stage 9 therefore needs doTaskJob to have assigned taskResult
				// first.
				case -9:
				case 10:
					PALogHelper.updateExecuteRuleLogStatus(this.executeRuleLogId, PASyncLogStatusEnum.FAILURE.getCodeString());
					break;
				case 2:
					PALogHelper.updateExecuteRuleLogStatus(this.executeRuleLogId, PASyncLogStatusEnum.PROCESSING.getCodeString(), System.currentTimeMillis());
					break;
				case 9:
					PALogHelper.updateExecuteRuleLogStatus(this.executeRuleLogId, this.taskResult.getLogStatus());
					break;
				default:
					break;
			}
		}
	}

	protected boolean onException(Throwable exception) {
		if (logger.isErrorEnabled()) {
			logger.error(String.format("[FI-PA]TaskExecute Error PABusinessSimpleRuleTask Msg=%s", exception.getMessage()), exception);
		}
		return null == exceptionListener || exceptionListener.onError(exception);
	}

	private void execute() {
		ExecutorLog executorLog = getExecutorLog();

		IRule basicRule = getRule();
		IPaAction action = createAction(basicRule);
		try (TXHandle h = TX.required("ruleExecute")) {
			try {
				action.execute(basicRule, executorLog);
				taskResult = BusinessTaskResult.succeed(executorLog);
			} catch (Exception e) {
				onException(e);
				h.markRollback();
				taskResult = BusinessTaskResult.failed(e);
			}
		}
	}

	private void executeAlgoX(){
		IRule rule = getRule();

		ExecutorLog executorLog = getExecutorLog();
		String configKey = FieldUtil.configFormat(executeLogId.toString());
		// The entry must already be in the cache under this key; the deserialized manager is the
		// config shared by every AlgoX service called below.
		byte[] configDTOManagerBytes = DISTRIBUTE_CACHE.get(configKey, byte[].class);
		ConfigDTOManager configDTOManager = SerializationUtils.fromByte(configDTOManagerBytes);

		//LogConfigDTO 重新参数设置
		LogConfigDTO logConfigDTO = configDTOManager.getConfig(ConfigDTOEnum.LOG);
		// Re-parsing copies this task's log id, account set, rule log id and business rule id into
		// the log config, so the services work on this task's scope and not on whatever was
		// cached.
		logConfigDTO.parseExecutorLog(executorLog);

		// 分摊和推导执行
		if(rule instanceof AllocationRule){
			AllocationRule allocationRule = (AllocationRule)rule;
			AllocationRuleConfigDTO allocationRuleConfigDTO = new AllocationRuleConfigDTO(allocationRule);
			configDTOManager.putConfig(ConfigDTOEnum.ALLOCATION,allocationRuleConfigDTO);
			AllocationAlgoXService allocationAlgoXService = new AllocationAlgoXService();
			try {
				allocationAlgoXService.execute(configDTOManager);
				taskResult = BusinessTaskResult.succeed();
			} catch (Exception e) {
				onException(e);
				taskResult = BusinessTaskResult.failed(e);
				return;
			}
		}else if(rule instanceof DerivationRule){
			DerivationRule derivationRule = (DerivationRule)rule;
			DerivationRuleConfigDTO derivationRuleConfigDTO = new DerivationRuleConfigDTO(derivationRule);
			configDTOManager.putConfig(ConfigDTOEnum.DERIVATION,derivationRuleConfigDTO);
			DerivationAlgoXService derivationAlgoXService = new DerivationAlgoXService();
			try {
				derivationAlgoXService.execute(configDTOManager);
				taskResult = BusinessTaskResult.succeed();
			} catch (Exception e) {
				onException(e);
				taskResult = BusinessTaskResult.failed(e);
				return;
			}
		}else{
			// Any rule type other than "A" or "B" (validation) has no AlgoX rule step here but
			// still goes on to summary.
			taskResult = BusinessTaskResult.succeed();
		}

		// 汇总执行
		SummaryAlgoXService summaryAlgoXService = new SummaryAlgoXService();
		try {
			summaryAlgoXService.execute(configDTOManager);
			taskResult = BusinessTaskResult.succeed();
		} catch (Exception e) {
			onException(e);
			taskResult = BusinessTaskResult.failed(e);
		}
	}

	private IRule getRule() {
		IRule rule;
		// "A" means derivation, "B" means allocation, and anything else means validation; a null
		// ruleType makes the String switch throw a NullPointerException.
		switch (ruleType) {
			case "A":
				rule = RuleServiceFactory.getDerivationRule().createModel(ruleId);
				break;
			case "B":
				rule = RuleServiceFactory.getAllocationRule().createModel(ruleId);
				break;
			default:
				rule = RuleServiceFactory.getValidateRule().createModel(ruleId);
				break;
		}
		return rule;
	}

	private ExecutorLog getExecutorLog() {
		// Fills the log with the ids and account set held by this task; executeAlgoX then feeds it
		// into the cached log config.
		ExecutorLog executorLog = ExecutorLog.getInstance();
		executorLog.setLogId(executeLogId);
		executorLog.setAccountIdSet(accountIdSet);
		executorLog.setRuleExecutionLogId(executeRuleLogId);
		executorLog.setBusinessRuleId(businessRuleId);
		return executorLog;
	}

	private IPaAction createAction(IRule rule) {
		IPaAction action;
		if (rule instanceof DerivationRule) {
			action = new DerivationAction();
		} else if (rule instanceof AllocationRule) {
			action = new AllocationAction();
		} else {
			action = new ValidateAction();
		}
		return action;
	}
}
