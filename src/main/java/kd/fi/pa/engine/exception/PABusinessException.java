/*
 * Business exception that carries an error category, so handlers can tell user-facing errors from
 * log-only ones through getCodeBox or the enum's match.
 */
package kd.fi.pa.engine.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 引擎异常：getMessage() 返回传入的 msg
 */
public class PABusinessException extends KDBizException {

    private static final long serialVersionUID = -3153186727853614711L;

    private final PABusinessErrorCodeBox codeBox;

    public PABusinessException(PABusinessErrorCodeBox codeBox, String msg) {
        super(msg);
        this.codeBox = codeBox;
    }

    public PABusinessException(Throwable cause, PABusinessErrorCodeBox codeBox, String msg) {
        // This variant also records the cause and builds an ErrorCode from the category name and
        // the message.
        super(cause, new ErrorCode(codeBox.name(), msg));
        this.codeBox = codeBox;
    }

    public PABusinessErrorCodeBox getCodeBox() {
        return codeBox;
    }
}
