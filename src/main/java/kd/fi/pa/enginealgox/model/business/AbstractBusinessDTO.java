/*
 * Base for business DTOs that hold one execution's config manager; subclasses fill in their own
 * business data by implementing initBusiness.
 */
package kd.fi.pa.enginealgox.model.business;

import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;

/**
 * 业务DTO基类；子类在自身字段初始化后调用 initBusiness
 */
public abstract class AbstractBusinessDTO {

    /**
     * Set once at construction and shared with callers through the getter, not copied.
     */
    private final ConfigDTOManager configDTOManager;

    protected AbstractBusinessDTO(ConfigDTOManager configDTOManager) {
        this.configDTOManager = configDTOManager;
    }

    public ConfigDTOManager getConfigDTOManager() {
        return configDTOManager;
    }

    public abstract void initBusiness();
}
