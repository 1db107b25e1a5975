package com.hp.tpd.foundation.intercomm;

import com.hp.tpd.foundation.logic.LogicUtil;
import com.hp.tpd.foundation.logic.interfaces.SessionLogic;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerResource;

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

    /** The user name of the session; null without a token (a request the server makes itself). */
    public static String getSessionUserName(URI baseUri, String sessionToken) throws BaseException {
        return sessionToken == null ? null : sessions().getCredentials(sessionToken).getUserName();
    }
}
