package com.hp.tpd.share;

import com.hp.tpd.share.chrp.errors.ExtendedErrorMessages;
import com.hp.tpd.share.chrp.errors.MessageLevel;
import com.hp.tpd.share.chrp.errors.MessageRegistryStore;

/**
 * The error of the REST server: it carries the HTTP status the client gets (500 unless given)
 * and the registry messages that explain it.
 */
public class BaseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int httpStatusCode;

    private ExtendedErrorMessages extendedErrorMessages;

    public BaseException(String message) {
        this(message, 500);
    }

    public BaseException(Throwable cause) {
        this(cause.getMessage(), 500, cause);
    }

    public BaseException(String message, int httpStatus) {
        super(message);
        this.httpStatusCode = httpStatus;
    }

    public BaseException(String message, int httpStatus, Throwable cause) {
        super(message, cause);
        this.httpStatusCode = httpStatus;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * Replaces the messages with the registry message messageKey, filled with args; its text is
     * this exception's message when the registry has no such id.
     */
    public BaseException setExtendedErrorMessage(String messageKey, Object... args) {
        extendedErrorMessages = new ExtendedErrorMessages();
        extendedErrorMessages.addExtendedErrorMessage(
                MessageRegistryStore.INSTANCE.getLocalizedMessage(messageKey, args, getMessage()),
                MessageLevel.ERROR, messageKey, args);
        return this;
    }

    public void setExtendedErrorMessages(ExtendedErrorMessages extendedErrorMessages) {
        this.extendedErrorMessages = extendedErrorMessages;
    }

    public ExtendedErrorMessages getExtendedErrorMessages() {
        return extendedErrorMessages;
    }
}
