/*
 * Holds one prompt code, whose string equals the constant's name.
 */
package kd.fi.pa.enums;

/**
 * 执行成功但需后续提示的提示代码
 */
public enum LevitationEnum {

    DERIVATION_NOTDATA("DERIVATION_NOTDATA");//推导映射未找到目标数据

    private final String code;

    LevitationEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
