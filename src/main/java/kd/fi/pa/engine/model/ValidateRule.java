package kd.fi.pa.engine.model;

/**
 * 验证规则model: the code gives validation no behaviour, so it holds nothing
 */
public class ValidateRule extends AbstractRule {

    private static final long serialVersionUID = 2406312957316802214L;

    @Override
    public ValidateRule createModel(Long id) {
        return new ValidateRule();
    }
}
