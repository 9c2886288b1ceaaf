package kd.fi.pa.engine.model;

/**
 * 验证规则model: the code gives validation no behaviour, so it holds only its id
 */
public class ValidateRule extends AbstractRule {

    private static final long serialVersionUID = 2406312957316802214L;

    /**
     * 验证规则id
     */
    private Long id;

    @Override
    public ValidateRule createModel(Long id) {
        ValidateRule rule = new ValidateRule();
        rule.setId(id);
        return rule;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
