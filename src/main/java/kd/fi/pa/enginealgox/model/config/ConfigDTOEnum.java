package kd.fi.pa.enginealgox.model.config;

/**
 * ConfigDTOManager 中配置DTO的键
 */
public enum ConfigDTOEnum {
    MODEL,//AnalysisModelConfigDTO
    LOG,//LogConfigDTO
    ALLOCATION,//AllocationRuleConfigDTO
    DERIVATION//DerivationRuleConfigDTO
}
