package com.hp.tpd.share.security;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.lockbox.LockBox;
import com.hp.tpd.share.lockbox.LockBoxException;
import com.hp.tpd.share.lockbox.LockBoxFactory;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The local administrator's credential, kept in a lockbox: the name under LOCAL_ADMIN_USERNAME,
 * and the password under the name. The password is read back, so it is encrypted (AES/GCM) with
 * a key that the lockbox holds as well, not hashed. The methods without a lockbox use the current
 * one.
 */
public class SecurityConfig {

    public static final String LOCAL_ADMIN_USERNAME = "local_admin_username";

    private static final String PASSWORD_KEY = "local_admin_password_key";

    private static final SecureRandom random = new SecureRandom();

    private static LockBox<String> lockbox() {
        return LockBoxFactory.getInstance("lockbox");
    }

    public static boolean isLocalAdminNameSet() throws BaseException {
        return getLocalAdminName() != null;
    }

    /** Null when no local administrator is set. */
    public static String getLocalAdminName() throws BaseException {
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
        String stored = lockbox.get(name);
        if (stored == null) {
            return null;
        }
        // the IV, then the encrypted password
        byte[] sealed = Base64.getDecoder().decode(stored);
        try {
            return new String(cipher(lockbox, Cipher.DECRYPT_MODE, sealed).doFinal(sealed, 12, sealed.length - 12),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new BaseException(e);
        }
    }

    public static void setLocalAdminPassword(LockBox<String> lockbox, String name, String password)
            throws LockBoxException, BaseException {
        byte[] sealed = new byte[12];
        random.nextBytes(sealed);
        try {
            byte[] encrypted = cipher(lockbox, Cipher.ENCRYPT_MODE, sealed).doFinal(password.getBytes(StandardCharsets.UTF_8));
            sealed = Arrays.copyOf(sealed, 12 + encrypted.length);
            System.arraycopy(encrypted, 0, sealed, 12, encrypted.length);
        } catch (GeneralSecurityException e) {
            throw new BaseException(e);
        }
        lockbox.put(name, Base64.getEncoder().encodeToString(sealed));
    }

    /** The cipher of the lockbox's password key (made on first use), with the IV that starts iv. */
    private static Cipher cipher(LockBox<String> lockbox, int mode, byte[] iv)
            throws LockBoxException, GeneralSecurityException {
        String key = lockbox.get(PASSWORD_KEY);
        if (key == null) {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            key = Base64.getEncoder().encodeToString(bytes);
            lockbox.put(PASSWORD_KEY, key);
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new GCMParameterSpec(128, iv, 0, 12));
        return cipher;
    }
}
