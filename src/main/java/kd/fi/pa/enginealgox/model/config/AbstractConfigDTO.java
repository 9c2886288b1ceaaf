/*
 * Serializable base for config DTOs, so a whole ConfigDTOManager can be serialized together.
 */
package kd.fi.pa.enginealgox.model.config;

import java.io.Serializable;

/**
 * 配置DTO基类；子类在自身字段初始化后调用 initConfig
 */
public abstract class AbstractConfigDTO implements Serializable {

    private static final long serialVersionUID = -5327306839104553466L;

    public abstract void initConfig();
}
