package com.hp.tpd.share;

import com.hp.tpd.share.lockbox.LockBox;
import com.hp.tpd.share.lockbox.LockBoxException;
import com.hp.tpd.share.lockbox.LockBoxFactory;
import com.tpd.inform.data.comm.TPDTrustedCredentials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The array credentials and the SMTP users' passwords, kept in a lockbox. A credential is kept
 * under "credential_" and its IP address, and "credentials_ip_addresses" lists those addresses
 * (comma separated); an SMTP user's password is kept under "esmtp_" and the user, and
 * "esmtp_enabled_users" lists those users. The methods without a lockbox use the current one.
 */
public class CredentialUtils {

    private static final String IP_ADDRESSES = "credentials_ip_addresses";

    private static final String ESMTP_USERS = "esmtp_enabled_users";

    private static <T> LockBox<T> lockbox() {
        return LockBoxFactory.getInstance("lockbox");
    }

    /** The lockbox seen as holding values of any type: the credentials are kept as objects. */
    @SuppressWarnings("unchecked")
    private static LockBox<Object> objects(LockBox<String> lockbox) {
        return (LockBox<Object>) (LockBox<?>) lockbox;
    }

    /** The items of a comma separated list entry, none when there is no entry. */
    private static List<String> list(LockBox<String> lockbox, String key) throws LockBoxException {
        String value = lockbox.get(key);
        return value == null || value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(",")));
    }

    private static void addToList(LockBox<String> lockbox, String key, String item) throws LockBoxException {
        List<String> items = list(lockbox, key);
        if (!items.contains(item)) {
            items.add(item);
            lockbox.put(key, String.join(",", items));
        }
    }

    public static List<TPDTrustedCredentials> getFromLockBox() throws LockBoxException {
        return getFromLockBox(lockbox());
    }

    public static List<TPDTrustedCredentials> getFromLockBox(LockBox<String> lockbox) throws LockBoxException {
        List<TPDTrustedCredentials> creds = new ArrayList<>();
        for (String ip : list(lockbox, IP_ADDRESSES)) {
            TPDTrustedCredentials cred = (TPDTrustedCredentials) objects(lockbox).get("credential_" + ip);
            if (cred != null) {
                creds.add(cred);
            }
        }
        return creds;
    }

    /** Keeps the credential under its IP address, replacing the one there. */
    public static void saveInLockBox(LockBox<String> lockbox, TPDTrustedCredentials cred) throws LockBoxException {
        objects(lockbox).put("credential_" + cred.getIpAddress(), cred);
        addToList(lockbox, IP_ADDRESSES, cred.getIpAddress());
    }

    /** Null when no credential has that IP address. */
    public static TPDTrustedCredentials getFromLockBoxByIP(String ip) throws LockBoxException {
        return (TPDTrustedCredentials) objects(lockbox()).get("credential_" + ip);
    }

    /** Removes the credential of that UID, if there is one. */
    public static void removeFromLockBox(String uid) throws LockBoxException {
        LockBox<String> lockbox = lockbox();
        List<String> ips = list(lockbox, IP_ADDRESSES);
        for (TPDTrustedCredentials cred : getFromLockBox(lockbox)) {
            if (cred.getUID().equals(uid)) {
                lockbox.remove("credential_" + cred.getIpAddress());
                ips.remove(cred.getIpAddress());
                lockbox.put(IP_ADDRESSES, String.join(",", ips));
            }
        }
    }

    public static List<String> getIpAddressesInLockBox() throws LockBoxException {
        return list(lockbox(), IP_ADDRESSES);
    }

    /** The SMTP users and their passwords. */
    public static Map<String, String> getEsmtpUsersFromLockBox(LockBox<String> lockbox) throws LockBoxException {
        Map<String, String> users = new LinkedHashMap<>();
        for (String user : list(lockbox, ESMTP_USERS)) {
            users.put(user, lockbox.get("esmtp_" + user));
        }
        return users;
    }

    public static void saveEsmtpCredsInLockBox(LockBox<String> lockbox, String user, String credential)
            throws LockBoxException {
        lockbox.put("esmtp_" + user, credential);
        addToList(lockbox, ESMTP_USERS, user);
    }

    /** Keeps the SMTP password of the user in the current lockbox. */
    public static void LockBoxSmtpPassword(String userId, String password) throws LockBoxException {
        saveEsmtpCredsInLockBox(lockbox(), userId, password);
    }
}
