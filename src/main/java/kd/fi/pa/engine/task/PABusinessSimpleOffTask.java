/*
 * Runs one write-off pass for an execution log record inside a required transaction. The write-off
 * type on the ExecutionLogDTO selects a rule model, and the rule's class selects the action. The
 * action runs against an ExecutorLog bound to the DTO's id, and the outcome is stored as a success
 * or failure result. A failure is logged, handed to the exception listener, and rolls the
 * transaction back instead of propagating.
 */
package kd.fi.pa.engine.task;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.action.BatchWriteOffAction;
import kd.fi.pa.engine.action.IPaAction;
import kd.fi.pa.engine.action.OnceWriteOffAction;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.IRule;
import kd.fi.pa.engine.model.OnceWriteOffRule;
import kd.fi.pa.engine.service.RuleServiceFactory;

public class PABusinessSimpleOffTask extends IDataAbstractWorkTask<BusinessTaskResult> {

	private static final Log logger = LogFactory.getLog(PABusinessSimpleOffTask.class);

	protected ExecutionLogDTO executionLogDTO;

	public PABusinessSimpleOffTask(Object taskKey, ExecutionLogDTO executionLogDTO) {
		super(taskKey);
		this.executionLogDTO = executionLogDTO;
	}

	@Override
	protected BusinessTaskResult doTaskJob() {
		logger.info("[FI-PA]TaskExecute PABusinessSimpleOffTask doTaskJob begin");
		ExecutorLog executorLog = getExecutorLog();
		try (TXHandle h = TX.required("offExecute")) {
			try {
				// 获取规则
				IRule offRule = getRule();
				// For a write-off type other than '0', '1' or '2', getRule returns null, no action
				// runs, and taskResult is not assigned in this method, so it keeps whatever value
				// it already held.
				if (null != offRule) {
					IPaAction action = createAction(offRule);
					// 核销执行
					action.execute(offRule, executorLog);
					taskResult = BusinessTaskResult.succeed(executorLog);
				}
			} catch (Exception e) {
				onException(e);
				// The exception is swallowed here, so rollback is what discards partial write-off
				// work; the caller learns of the failure only through the failed result.
				h.markRollback();
				taskResult = BusinessTaskResult.failed(e);
			}
		}
		logger.info("[FI-PA]TaskExecute PABusinessSimpleOffTask doTaskJob end");
		return taskResult;
	}

	protected boolean onException(Throwable exception) {
		if (logger.isErrorEnabled()) {
			logger.error(String.format("[FI-PA]TaskExecute Error PABusinessSimpleOffTask Msg=%s", exception.getMessage()), exception);
		}
		// Returns true when no listener is registered, otherwise the listener's verdict; doTaskJob
		// ignores this return value.
		return null == exceptionListener || exceptionListener.onError(exception);
	}
	

	private IRule getRule() {
		char offType = executionLogDTO.getWriteOffType();
		// 单次核销
		if ('1' == offType || '2' == offType) {
			return RuleServiceFactory.getWriteOffRuleOnce().createModel(executionLogDTO);
		}
		// 累计核销
		if ('0' == offType) {
			return RuleServiceFactory.getBatchWriteOffRule().createModel(executionLogDTO);
		}
		return null;
	}

	private ExecutorLog getExecutorLog() {
		ExecutorLog executorLog = ExecutorLog.getInstance();
		executorLog.setLogId(executionLogDTO.getId());
		return executorLog;
	}

	private IPaAction createAction(IRule rule) {
		// Every rule that is not a OnceWriteOffRule, including the cumulative rule from getRule,
		// gets a BatchWriteOffAction.
		if (rule instanceof OnceWriteOffRule) {
			return new OnceWriteOffAction();
		} else {
			return new BatchWriteOffAction();
		}
	}
}
