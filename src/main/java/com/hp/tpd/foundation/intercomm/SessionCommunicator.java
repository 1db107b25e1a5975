package com.hp.tpd.foundation.intercomm;

import com.hp.tpd.foundation.logic.LogicUtil;
import com.hp.tpd.foundation.logic.interfaces.SessionLogic;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.security.SecurityConfig;

import java.net.URI;

/**
 * What the other services ask the session service (the session logic of API version 1).
 */
public class SessionCommunicator {

    private static SessionLogic sessions() throws BaseException {
        return ServerResource.getLogicModule(LogicUtil.getLogicPrependers(), null, SessionLogic.class);
    }

    /** Refuses a missing, unknown or expired token (401). */
    public static void checkSessionToken(String sessionToken) throws BaseException {
        sessions().checkIfValid(sessionToken);
    }

    /** Refuses a token that is not a session of the local administrator (401, else 403). */
    public static void checkLocalAdmin(String sessionToken) throws BaseException {
        if (!sessions().isLocalAdmin(sessionToken)) {
            throw new BaseException("Only authorized for local user", 403)
                    .setExtendedErrorMessage("Foundation.0020", SecurityConfig.getLocalAdminName());
        }
    }

    /** The user name of the session; null without a token (a request the server makes itself). */
    public static String getSessionUserName(URI baseUri, String sessionToken) throws BaseException {
        return sessionToken == null ? null : sessions().getCredentials(sessionToken).getUserName();
    }
}
