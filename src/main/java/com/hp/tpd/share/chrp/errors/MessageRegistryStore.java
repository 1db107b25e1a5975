package com.hp.tpd.share.chrp.errors;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The message registry: the localized text of each message id, from the bundle
 * com/hp/tpd/share/chrp/errors/messages that ships with the code.
 */
public enum MessageRegistryStore {
    INSTANCE;

    private static final String BUNDLE = "com.hp.tpd.share.chrp.errors.messages";

    /**
     * The text of messageId with args filled in ({0}, {1} ...), or defaultText when the registry
     * has no such id.
     */
    public String getLocalizedMessage(String messageId, Object[] args, String defaultText) {
        return getLocalizedMessage(messageId, args, defaultText, Locale.getDefault());
    }

    public String getLocalizedMessage(String messageId, Object[] args, String defaultText, Locale locale) {
        String text;
        try {
            text = ResourceBundle.getBundle(BUNDLE, locale).getString(messageId);
        } catch (MissingResourceException e) {
            return defaultText;
        }
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
