package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * Stand-in for the host platform (kd.bos): a display text (one language only).
 */
public class LocaleString implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
