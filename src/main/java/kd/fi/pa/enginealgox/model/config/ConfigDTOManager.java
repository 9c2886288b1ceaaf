/*
 * Holds one execution's config DTOs keyed by ConfigDTOEnum, with one slot per key, and returns
 * them with a cast to the caller's chosen type.
 */
package kd.fi.pa.enginealgox.model.config;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * 一次执行的配置DTO集合，整体序列化后经分布式缓存传给各规则任务
 */
public class ConfigDTOManager implements Serializable {

    private static final long serialVersionUID = 2287950361478836619L;

    /**
     * EnumMap keeps one entry per key, so a second putConfig with the same key replaces the first.
     */
    private final Map<ConfigDTOEnum, AbstractConfigDTO> configMap = new EnumMap<>(ConfigDTOEnum.class);

    /**
     * Returns this so several putConfig calls can be chained.
     */
    public ConfigDTOManager putConfig(ConfigDTOEnum key, AbstractConfigDTO config) {
        configMap.put(key, config);
        return this;
    }

    /** null when nothing is stored under the key */
    @SuppressWarnings("unchecked")
    public <T extends AbstractConfigDTO> T getConfig(ConfigDTOEnum key) {
        // The cast is unchecked here; asking for the wrong subtype fails with ClassCastException
        // where the caller assigns the result.
        return (T) configMap.get(key);
    }
}
