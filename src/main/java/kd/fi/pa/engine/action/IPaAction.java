/*
 * Contract that each rule action implements, reporting through the executor log.
 */
package kd.fi.pa.engine.action;

import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.IRule;

/**
 * 规则执行动作
 */
public interface IPaAction {

    void execute(IRule rule, ExecutorLog executorLog);
}
