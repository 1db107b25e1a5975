package com.hp.tpd.share.chrp.errors;

import javax.servlet.http.HttpServletRequest;

import org.jboss.resteasy.spi.ResteasyProviderFactory;

/**
 * The messages collected while the current request is served, which its response carries along
 * (see ObjectRepresentation). They are kept with the request, so each request starts with none;
 * outside a request they are dropped.
 */
public enum ResponseMessages {
    INSTANCE;

    private static final String ATTRIBUTE = ResponseMessages.class.getName();

    /** The messages of the current request, null when there are none. */
    public ExtendedErrorMessages getMessages() {
        HttpServletRequest request = ResteasyProviderFactory.getContextData(HttpServletRequest.class);
        return request == null ? null : (ExtendedErrorMessages) request.getAttribute(ATTRIBUTE);
    }

    /** Adds a warning: the registry text of messageId, else message. */
    public void addMessage(String message, String messageId, Object... args) {
        addMessage(MessageLevel.WARNING, message, messageId, args);
    }

    public void addMessage(MessageLevel level, String message, String messageId, Object... args) {
        HttpServletRequest request = ResteasyProviderFactory.getContextData(HttpServletRequest.class);
        if (request != null) {
            ExtendedErrorMessages messages = getMessages();
            if (messages == null) {
                messages = new ExtendedErrorMessages();
                request.setAttribute(ATTRIBUTE, messages);
            }
            messages.addExtendedErrorMessage(MessageRegistryStore.INSTANCE.getLocalizedMessage(messageId, args, message),
                    level, messageId, args);
        }
    }
}
