package kd.fi.pa.engine.service;

/**
 * 引擎服务基类. Subclasses declare their own work(...), so the base holds nothing.
 */
public abstract class AbstractEngineService {
}
