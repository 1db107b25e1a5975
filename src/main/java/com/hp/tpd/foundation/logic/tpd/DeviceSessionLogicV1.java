/*
 * Opens, reads and closes the sessions held in DeviceSessionLogicData, looking each up by token on
 * every call, which refreshes its last access and raises 401 when the session is missing. Login
 * either checks the local administrator's stored credential or collects every storage array that
 * accepts the user, keeping the user's role and domains per array. Authorization compares each
 * array role with the lowest role an Operation needs, and the context methods narrow the reachable
 * arrays to a selected subset. The array manager is asked again when permissions are refreshed or
 * licences checked, and an array whose credential disconnects is dropped from every session.
 */
package com.hp.tpd.foundation.logic.tpd;

import com.hp.tpd.foundation.logic.interfaces.SessionLogic;
import com.hp.tpd.foundation.web.v1.model.session.SessionContextV1;
import com.hp.tpd.foundation.web.v1.model.session.SessionCredentialsSetV1;
import com.hp.tpd.foundation.web.v1.model.session.SessionCredentialsV1;
import com.hp.tpd.foundation.web.v1.model.session.SessionInfoV1;
import com.hp.tpd.security.LocalChallenge;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ErrorsUtil;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.dates.LocalizedCalendar;
import com.hp.tpd.share.locale.SessionLocale;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.security.SecurityConfig;
import com.tpd.inform.api.TPDApi;
import com.tpd.inform.api.TPDUserManager;
import com.tpd.inform.api.TPDUserManager.TPDUser;
import com.tpd.inform.data.array.TPDStorageArray;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * The session logic of API version 1. The local administrator logs in with the credential of the
 * lockbox (SecurityConfig); any other user logs in to each connected storage array that has that
 * user with that password, and may reach those arrays with its role and domains there. A login by
 * client certificate takes a local challenge in place of the password.
 */
public class DeviceSessionLogicV1 implements SessionLogic {

    private static final Logger logger = Logger.getLogger(DeviceSessionLogicV1.class);

    /** The array roles, each allowed what the ones before it are. */
    private static final List<String> ROLES = Arrays.asList("browse", "edit", "super");

    /** The operations, each with the lowest role that may do it. */
    enum Operation {
        /**
         * These names must match the strings passed to getAuthorizedSystems and
         * getAuthorizedDomains, which resolve them with valueOf.
         */
        VIEW("browse"), EDIT("edit"), ADMINISTER("super");

        private final String role;

        Operation(String role) {
            this.role = role;
        }

        boolean isAllowed(TPDUser user) {
            // Roles compare by list position: an edit user (1) may VIEW (needs 0) and EDIT (1) but
            // not ADMINISTER (2), while a role not in the list gets -1 and is allowed nothing.
            return ROLES.indexOf(user.role()) >= ROLES.indexOf(role);
        }
    }

    private static TPDUserManager users() {
        return TPDApi.getInstance().getUserManager();
    }

    @Override
    public String create(URI baseUri, JsonActionParameters<SessionCredentialsSetV1> params,
            List<Locale> acceptableLanguages, String clientIp) throws BaseException {
        String userName = params.getValue("username");
        String password = params.getValue("password");
        // parseBoolean reads a missing or non-true value as false, so an array-user login is the
        // default.
        boolean localAdmin = Boolean.parseBoolean(params.getValue("adminLogin"));
        Map<String, TPDUser> systems = new LinkedHashMap<>();
        if (localAdmin) {
            String adminName = SecurityConfig.getLocalAdminName();
            // Every check fails the same way, so the caller cannot tell a wrong name from a wrong
            // password.
            if (adminName == null || !adminName.equals(userName) || password == null
                    || !password.equals(SecurityConfig.getLocalAdminPassword(adminName))) {
                throw loginFailed(userName, clientIp);
            }
        } else {
            // A certificate login checks no password: the challenge is verified once, then each
            // array is only asked whether it has the user.
            boolean certificate = "CERTIFICATE".equals(params.getValue("authMethod"));
            if (certificate && !LocalChallenge.verify(params.getValue("localChallenge"))) {
                throw loginFailed(userName, clientIp);
            }
            for (TPDStorageArray array : TPDApi.getInstance().getArrayManager().getAllArrays()) {
                TPDUser user = certificate ? users().getUser(array, userName) : users().login(array, userName, password);
                if (user != null) {
                    systems.put(array.getUID(), user);
                }
            }
            // A user that no array knows, or whose password no array accepts, cannot log in, while
            // one accepting array is enough.
            if (systems.isEmpty()) {
                throw loginFailed(userName, clientIp);
            }
        }
        // The constructor stores the session under its new random token, so the session is
        // reachable as soon as this returns.
        DeviceSessionLogicData session = new DeviceSessionLogicData(userName, localAdmin, clientIp,
                getAppLocale(acceptableLanguages), systems);
        logger.info("User " + userName + " logged in from " + clientIp + " (session " + session.id + ")");
        return session.token;
    }

    private static BaseException loginFailed(String userName, String clientIp) {
        logger.info("Login of " + userName + " from " + clientIp + " failed");
        // The exception is returned rather than thrown, so callers write throw loginFailed(...)
        // and the compiler sees the branch end there.
        return new BaseException("Login failed", HttpURLConnection.HTTP_UNAUTHORIZED)
                .setExtendedErrorMessage("Session.loginFailed");
    }

    @Override
    public Calendar getCreationDate(String token) throws BaseException {
        return DeviceSessionLogicData.get(token).creationDate;
    }

    @Override
    public boolean isLocalAdmin(String token) throws BaseException {
        return DeviceSessionLogicData.get(token).localAdmin;
    }

    @Override
    public int getAccessibleSystemsCount(String token) throws BaseException {
        // This counts every reachable array and ignores the selection.
        return DeviceSessionLogicData.get(token).systems.size();
    }

    @Override
    public List<String> getAccessibleSystems(String token, boolean filterBySelected) throws BaseException {
        DeviceSessionLogicData session = DeviceSessionLogicData.get(token);
        List<String> systems = new ArrayList<>(session.systems.keySet());
        if (filterBySelected) {
            // retainAll keeps the reachable list's WWN order and drops any selected WWN that is no
            // longer reachable.
            systems.retainAll(session.selectedSystems);
        }
        return systems;
    }

    @Override
    public void refreshPermissions(URI baseUri, String token, String systemWWN) throws BaseException {
        DeviceSessionLogicData session = DeviceSessionLogicData.get(token);
        // Only arrays already in the session can be refreshed, so this can remove an array but
        // never add one.
        if (!session.systems.containsKey(systemWWN)) {
            throw ErrorsUtil.makeObjectNotFound("system", systemWWN);
        }
        TPDStorageArray array = TPDApi.getInstance().getArrayManager().getArray(systemWWN);
        TPDUser user = array == null ? null : users().getUser(array, session.userName);
        // An array that is gone, or that no longer has the user, leaves the session; otherwise the
        // fresh role and domains replace the old ones.
        if (user == null) {
            session.systems.remove(systemWWN);
        } else {
            session.systems.put(systemWWN, user);
        }
    }

    @Override
    public List<SessionInfoV1> getSessionInfo(URI baseUri, String token) throws BaseException {
        DeviceSessionLogicData reader = DeviceSessionLogicData.get(token);
        Locale locale = reader.locale.getFormatLocale();
        List<SessionInfoV1> infos = new ArrayList<>();
        // the local administrator sees every session, any other user its own
        for (DeviceSessionLogicData session : DeviceSessionLogicData.getAll()) {
            // A user other than the administrator sees the sessions under its own name, but not a
            // local-administrator session even when the names match.
            if (reader.localAdmin || (!session.localAdmin && session.userName.equals(reader.userName))) {
                Calendar lastAccess = Calendar.getInstance();
                lastAccess.setTimeInMillis(session.lastAccess);
                infos.add(new SessionInfoV1(session.id, session.userName, session.localAdmin, session.clientIp,
                        new LocalizedCalendar(session.creationDate, locale).getLocalizedDatetime(),
                        new LocalizedCalendar(lastAccess, locale).getLocalizedDatetime()));
            }
        }
        // The listing follows SessionInfoV1's natural order.
        Collections.sort(infos);
        return infos;
    }

    @Override
    public SessionInfoV1 getSessionInfo(URI baseUri, String token, String sessionId) throws BaseException {
        // Because it reuses the filtered listing, a session the caller may not see is reported as
        // not found.
        for (SessionInfoV1 info : getSessionInfo(baseUri, token)) {
            if (info.getId().equals(sessionId)) {
                return info;
            }
        }
        throw ErrorsUtil.makeObjectNotFound("session", sessionId);
    }

    @Override
    public void remove(URI baseUri, String token) throws BaseException {
        // The lookup both checks the token and supplies the name and id for the log.
        DeviceSessionLogicData session = DeviceSessionLogicData.get(token);
        DeviceSessionLogicData.remove(token);
        logger.info("User " + session.userName + " logged out (session " + session.id + ")");
    }

    @Override
    public void checkIfValid(String token) throws BaseException {
        DeviceSessionLogicData.get(token);
    }

    @Override
    public SessionContextV1 getSessionContext(String token) throws BaseException {
        DeviceSessionLogicData session = DeviceSessionLogicData.get(token);
        Map<String, String> roles = new LinkedHashMap<>();
        session.systems.forEach((wwn, user) -> roles.put(wwn, user.role()));
        return new SessionContextV1(getAccessibleSystems(token, true), roles);
    }

    @Override
    public boolean updateSessionContext(String token, JsonActionParameters<SessionContextV1> params)
            throws BaseException {
        DeviceSessionLogicData session = DeviceSessionLogicData.get(token);
        List<String> selected = params.convert(SessionContextV1.class).getSelectedSystems();
        // A null selection, or one equal to the current one in the same order, changes nothing and
        // returns false.
        if (selected == null || selected.equals(session.selectedSystems)) {
            return false;
        }
        // Every WWN is checked before anything changes, so one unknown WWN fails the whole update
        // and keeps the old selection.
        for (String wwn : selected) {
            if (!session.systems.containsKey(wwn)) {
                throw ErrorsUtil.makeObjectNotFound("system", wwn);
            }
        }
        // The copy keeps the session's list apart from the request object.
        session.selectedSystems = new ArrayList<>(selected);
        return true;
    }

    /**
     * The text locale is the first acceptable language that the message registry is written in
     * (English, the registry's base, or one it has a translation for), else US English; the
     * format locale is the first acceptable language, else the text locale.
     */
    @Override
    public SessionLocale getAppLocale(List<Locale> acceptableLanguages) {
        Locale locale = null;
        Locale formatLocale = null;
        for (Locale language : acceptableLanguages) {
            // Empty and wildcard entries are skipped, so a list holding only * falls through to US
            // English.
            if (language.getLanguage().isEmpty() || language.getLanguage().equals("*")) {
                continue;
            }
            // The format locale is the first usable entry, whether or not messages exist in its
            // language.
            formatLocale = formatLocale == null ? language : formatLocale;
            // getBundle returns a fallback bundle when none exists for the language, so the
            // bundle's language matches the requested one only when a translation exists;
            // otherwise the entry is passed over.
            if (locale == null && (language.getLanguage().equals("en") || ResourceBundle.getBundle(
                    "com.hp.tpd.share.chrp.errors.messages", language).getLocale().getLanguage()
                    .equals(language.getLanguage()))) {
                locale = language;
            }
        }
        locale = locale == null ? Locale.US : locale;
        return new SessionLocale(locale, formatLocale == null ? locale : formatLocale);
    }

    @Override
    public Set<String> getAccessibleDomains(String token, String systemWWN) throws BaseException {
        TPDUser user = DeviceSessionLogicData.get(token).systems.get(systemWWN);
        // The result is null, not empty, when the session cannot reach the array.
        return user == null ? null : user.domains();
    }

    private static Operation operation(String operationEnumName) throws BaseException {
        try {
            // An unknown operation name becomes a not-found error instead of an
            // IllegalArgumentException.
            return Operation.valueOf(operationEnumName);
        } catch (IllegalArgumentException e) {
            throw ErrorsUtil.makeObjectNotFound("operation", operationEnumName);
        }
    }

    @Override
    public Set<String> getAuthorizedSystems(String token, String operationEnumName) throws BaseException {
        Operation operation = operation(operationEnumName);
        Set<String> systems = new LinkedHashSet<>();
        // The LinkedHashSet keeps the WWN order of the session's systems map.
        DeviceSessionLogicData.get(token).systems.forEach((wwn, user) -> {
            if (operation.isAllowed(user)) {
                systems.add(wwn);
            }
        });
        return systems;
    }

    @Override
    public Set<String> getLicensedSelectedSystems(String token, String featureEnumName) throws BaseException {
        Set<String> systems = new LinkedHashSet<>();
        for (String wwn : getAccessibleSystems(token, true)) {
            TPDStorageArray array = TPDApi.getInstance().getArrayManager().getArray(wwn);
            // An array missing from the array manager since the session was built is skipped.
            if (array != null && array.isLicensed(featureEnumName)) {
                systems.add(wwn);
            }
        }
        return systems;
    }

    @Override
    public Set<String> getAuthorizedDomains(String token, String systemWWN, String operationEnumName)
            throws BaseException {
        Operation operation = operation(operationEnumName);
        TPDUser user = DeviceSessionLogicData.get(token).systems.get(systemWWN);
        // A user lacking the array or the role gets an empty set, unlike getAccessibleDomains,
        // which returns null.
        return user != null && operation.isAllowed(user) ? user.domains() : Collections.emptySet();
    }

    @Override
    public SessionCredentialsV1 getCredentials(String token) throws BaseException {
        DeviceSessionLogicData session = DeviceSessionLogicData.get(token);
        return new SessionCredentialsV1(session.userName, session.localAdmin);
    }

    @Override
    public void trustedCredentialDisconnected(String systemWWN, String ipAddress, boolean removed, String reason) {
        // Each session loses the array from both its reachable map and its selection; the
        // selection is replaced by a new list rather than edited in place, because other threads
        // read it through a volatile reference.
        for (DeviceSessionLogicData session : DeviceSessionLogicData.getAll()) {
            session.systems.remove(systemWWN);
            List<String> selected = new ArrayList<>(session.selectedSystems);
            selected.remove(systemWWN);
            session.selectedSystems = selected;
        }
        logger.info("The sessions no longer reach the system " + systemWWN + " at " + ipAddress + ": " + reason);
    }
}
