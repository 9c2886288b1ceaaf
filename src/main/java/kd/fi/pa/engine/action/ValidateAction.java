package kd.fi.pa.engine.action;

import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.IRule;

/**
 * 验证规则动作. Only PABusinessSimpleRuleTask's private execute() creates it and nothing calls that
 * method; the code gives validation no behaviour, so this does nothing.
 */
public class ValidateAction implements IPaAction {

    @Override
    public void execute(IRule rule, ExecutorLog executorLog) {
    }
}
