package kd.bos.exception;

import java.io.Serializable;

/**
 * Stand-in for the host platform (kd.bos): an error code with its message.
 */
public class ErrorCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
