/*
 * Static factory that hands out empty rule models, which callers then fill through their
 * createModel variant.
 */
package kd.fi.pa.engine.service;

import kd.fi.pa.engine.model.AdjustRule;
import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.engine.model.BatchWriteOffRule;
import kd.fi.pa.engine.model.DerivationRule;
import kd.fi.pa.engine.model.OnceWriteOffRule;
import kd.fi.pa.engine.model.ValidateRule;

/**
 * 规则model工厂. Each call gives a fresh instance: some createModel fill the instance itself, and
 * tasks run concurrently.
 */
public class RuleServiceFactory {

    /**
     * Only static methods are offered, so the constructor is private.
     */
    private RuleServiceFactory() {
    }

    public static DerivationRule getDerivationRule() {
        return new DerivationRule();
    }

    public static AllocationRule getAllocationRule() {
        return new AllocationRule();
    }

    public static ValidateRule getValidateRule() {
        return new ValidateRule();
    }

    /**
     * AdjustRule.createModel(Long) builds and returns another new instance, so the object returned
     * here serves only to call it.
     */
    public static AdjustRule getAdjustRule() {
        return new AdjustRule();
    }

    /**
     * OnceWriteOffRule.createModel fills this same object and returns it, so the returned instance
     * becomes the model itself.
     */
    public static OnceWriteOffRule getWriteOffRuleOnce() {
        return new OnceWriteOffRule();
    }

    public static BatchWriteOffRule getBatchWriteOffRule() {
        return new BatchWriteOffRule();
    }
}
