/*
 * Holds one message as ExtendedErrorMessages builds it: the text already looked up, its level, the
 * id used for the lookup, and the arguments that filled it.
 */
package com.hp.tpd.share.chrp.errors;

/**
 * One localized message: its text, level, registry id and the arguments that filled the text.
 */
public class ExtendedErrorMessage {

    private String message;
    private MessageLevel level;
    private String messageKey;
    private Object[] args;

    /**
     * Leaves every field null.
     */
    public ExtendedErrorMessage() {
    }

    /**
     * Keeps args as given, so getArgs returns that same array; called with no trailing arguments
     * it is empty.
     */
    public ExtendedErrorMessage(String message, MessageLevel level, String messageKey, Object... args) {
        this.message = message;
        this.level = level;
        this.messageKey = messageKey;
        this.args = args;
    }

    public String getMessage() {
        return message;
    }

    public MessageLevel getLevel() {
        return level;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public Object[] getArgs() {
        return args;
    }
}
