package com.pridedor.core.permission;

/**
 * A refused operation. The message is an i18n key; the REST layer answers with its text and the
 * status of the reason.
 */
public class PermissionException extends RuntimeException {
    public enum Reason {
        FORBIDDEN
    }

    private final Reason reason;

    public PermissionException(String messageKey, Reason reason) {
        super(messageKey);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
