/*
 * Keeps the local administrator's credential in the lockbox that LockBoxFactory returns for
 * "lockbox", so the password can only be found once the name has been read. Each method that takes
 * no lockbox fetches the current one, calls the overload that takes a lockbox, and turns its
 * LockBoxException into a BaseException. The overloads only read or write one entry each and pass
 * LockBoxException through.
 */
package com.hp.tpd.share.security;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.lockbox.LockBox;
import com.hp.tpd.share.lockbox.LockBoxException;
import com.hp.tpd.share.lockbox.LockBoxFactory;

/**
 * The local administrator's credential, kept in a lockbox: the name under LOCAL_ADMIN_USERNAME,
 * and the password under the name. The methods without a lockbox use the current one.
 */
public class SecurityConfig {

    public static final String LOCAL_ADMIN_USERNAME = "local_admin_username";

    /**
     * Fetched again on every call rather than kept in a field, so each call uses whatever the
     * factory returns for "lockbox" at that moment.
     */
    private static LockBox<String> lockbox() {
        return LockBoxFactory.getInstance("lockbox");
    }

    /**
     * A lockbox failure comes out as a BaseException from getLocalAdminName, not as false.
     */
    public static boolean isLocalAdminNameSet() throws BaseException {
        return getLocalAdminName() != null;
    }

    /** Null when no local administrator is set. */
    public static String getLocalAdminName() throws BaseException {
        // The cause is wrapped, so callers of these methods only ever see BaseException.
        try {
            return getLocalAdminName(lockbox());
        } catch (LockBoxException e) {
            throw new BaseException(e);
        }
    }

    public static void setLocalAdminName(String name) throws BaseException {
        try {
            setLocalAdminName(lockbox(), name);
        } catch (LockBoxException e) {
            throw new BaseException(e);
        }
    }

    public static String getLocalAdminPassword(String name) throws BaseException {
        try {
            return getLocalAdminPassword(lockbox(), name);
        } catch (LockBoxException e) {
            throw new BaseException(e);
        }
    }

    public static void setLocalAdminPassword(String name, String password) throws BaseException {
        try {
            setLocalAdminPassword(lockbox(), name, password);
        } catch (LockBoxException e) {
            throw new BaseException(e);
        }
    }

    public static String getLocalAdminName(LockBox<String> lockbox) throws LockBoxException {
        return lockbox.get(LOCAL_ADMIN_USERNAME);
    }

    public static void setLocalAdminName(LockBox<String> lockbox, String name) throws LockBoxException {
        lockbox.put(LOCAL_ADMIN_USERNAME, name);
    }

    /** Null when there is no password for that name. */
    public static String getLocalAdminPassword(LockBox<String> lockbox, String name)
            throws LockBoxException, BaseException {
        // The name is used as the key exactly as given, so it must match the name passed to
        // setLocalAdminPassword.
        return lockbox.get(name);
    }

    public static void setLocalAdminPassword(LockBox<String> lockbox, String name, String password)
            throws LockBoxException, BaseException {
        // Writes only the password entry; the name entry under LOCAL_ADMIN_USERNAME is written
        // separately by setLocalAdminName, so both calls are needed for a usable credential.
        lockbox.put(name, password);
    }
}
