package com.hp.tpd.foundation.logic.interfaces;

import com.hp.tpd.foundation.web.v1.model.session.SessionContextV1;
import com.hp.tpd.foundation.web.v1.model.session.SessionCredentialsSetV1;
import com.hp.tpd.foundation.web.v1.model.session.SessionCredentialsV1;
import com.hp.tpd.foundation.web.v1.model.session.SessionInfoV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.locale.SessionLocale;

import java.net.URI;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The sessions: who logs in, and what each session's user may reach and do. A session is named
 * by its token; a token that is unknown, logged out or expired is refused with a BaseException.
 * Systems are named by their WWN.
 */
public interface SessionLogic {

    /** Logs the user in and returns the new session's token. */
    String create(URI baseUri, JsonActionParameters<SessionCredentialsSetV1> params, List<Locale> acceptableLanguages,
            String clientIp) throws BaseException;

    Calendar getCreationDate(String token) throws BaseException;

    boolean isLocalAdmin(String token) throws BaseException;

    /** How many systems the session may reach. */
    int getAccessibleSystemsCount(String token) throws BaseException;

    /** The systems the session may reach; with filterBySelected only those selected in its context. */
    List<String> getAccessibleSystems(String token, boolean filterBySelected) throws BaseException;

    /** Reads the user's role and domains on the system again. */
    void refreshPermissions(URI baseUri, String token, String systemWWN) throws BaseException;

    /** The sessions that the session may see. */
    List<SessionInfoV1> getSessionInfo(URI baseUri, String token) throws BaseException;

    SessionInfoV1 getSessionInfo(URI baseUri, String token, String sessionId) throws BaseException;

    /** Logs out. */
    void remove(URI baseUri, String token) throws BaseException;

    void checkIfValid(String token) throws BaseException;

    SessionContextV1 getSessionContext(String token) throws BaseException;

    /** Takes the context's selected systems; true when they changed. */
    boolean updateSessionContext(String token, JsonActionParameters<SessionContextV1> params) throws BaseException;

    /** The locales for a client that accepts the languages, in order. */
    SessionLocale getAppLocale(List<Locale> acceptableLanguages) throws BaseException;

    /** The user's domains on the system, null when the session may not reach it. */
    Set<String> getAccessibleDomains(String token, String systemWWN) throws BaseException;

    /** The systems on which the user may do the operation. */
    Set<String> getAuthorizedSystems(String token, String operationEnumName) throws BaseException;

    /** The selected systems that are licensed for the feature. */
    Set<String> getLicensedSelectedSystems(String token, String featureEnumName) throws BaseException;

    /** The domains of the system in which the user may do the operation. */
    Set<String> getAuthorizedDomains(String token, String systemWWN, String operationEnumName) throws BaseException;

    SessionCredentialsV1 getCredentials(String token) throws BaseException;

    /** The server's connection to the system ended (removed: its credential is removed); no session reaches it. */
    void trustedCredentialDisconnected(String systemWWN, String ipAddress, boolean removed, String reason)
            throws BaseException;
}
