/*
 * Collects messages in the order they are added, each wrapped in a new ExtendedErrorMessage.
 */
package com.hp.tpd.share.chrp.errors;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages that go with an error or a representation.
 */
public class ExtendedErrorMessages {

    private final List<ExtendedErrorMessage> messages = new ArrayList<ExtendedErrorMessage>();

    public void addExtendedErrorMessage(String message, MessageLevel level, String messageKey, Object... args) {
        messages.add(new ExtendedErrorMessage(message, level, messageKey, args));
    }

    /**
     * Returns the live list, so changes made through it change this collection.
     */
    public List<ExtendedErrorMessage> getMessages() {
        return messages;
    }
}
