package kd.fi.pa.engine.exception;

/**
 * PABusinessException 的错误类别：BUSINESS 的消息可展示给用户，SYSTEM 的消息只记日志
 */
public enum PABusinessErrorCodeBox {

    BUSINESS,
    SYSTEM;

    /** true when the exception carries this code */
    public boolean match(PABusinessException exception) {
        return exception != null && exception.getCodeBox() == this;
    }
}
