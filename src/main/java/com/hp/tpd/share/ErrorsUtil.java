package com.hp.tpd.share;

import com.hp.tpd.share.chrp.errors.ExtendedErrorMessages;
import com.hp.tpd.share.chrp.errors.MessageLevel;

import java.net.HttpURLConnection;

/**
 * The errors that the resources report.
 */
public class ErrorsUtil {

    /** 404: the object of the type (such as "dog") with that name does not exist. */
    public static BaseException makeObjectNotFound(String objectType, String name) {
        return new BaseException(objectType + " " + name + " not found", HttpURLConnection.HTTP_NOT_FOUND)
                .setExtendedErrorMessage("SharedUtil.objectNotFound", objectType, name);
    }

    /** 403: the request may not see or change the object. */
    public static BaseException reportObjectForbidden() {
        return new BaseException("Access to the object is forbidden", HttpURLConnection.HTTP_FORBIDDEN);
    }

    /**
     * 403: the action is not allowed (message); detail explains why, as the extended message
     * messageKey (none when null).
     */
    public static BaseException makeInvalidAction(String message, String messageKey, String detail) {
        BaseException ex = new BaseException(message, HttpURLConnection.HTTP_FORBIDDEN);
        ExtendedErrorMessages messages = new ExtendedErrorMessages();
        messages.addExtendedErrorMessage(detail, MessageLevel.ERROR, messageKey);
        ex.setExtendedErrorMessages(messages);
        return ex;
    }
}
