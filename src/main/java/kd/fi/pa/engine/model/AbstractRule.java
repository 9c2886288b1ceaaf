/*
 * Gives both factory methods a default that throws, so each subclass supports only the variants it
 * overrides.
 */
package kd.fi.pa.engine.model;

import kd.fi.pa.dto.ExecutionLogDTO;

/**
 * 规则model基类；子类覆盖其支持的 createModel
 */
public abstract class AbstractRule implements IRule {

    private static final long serialVersionUID = -1967604524937785563L;

    @Override
    public IRule createModel(Long id) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ".createModel(Long)");
    }

    @Override
    public IRule createModel(ExecutionLogDTO logDTO) {
        // For example, calling this on an AdjustRule, which overrides only the id variant, fails
        // with "AdjustRule.createModel(ExecutionLogDTO)".
        throw new UnsupportedOperationException(getClass().getSimpleName() + ".createModel(ExecutionLogDTO)");
    }
}
