/*
 * Clears the locally stored admin credential from the lockbox. It reads the stored user name under
 * LOCAL_ADMIN_USERNAME, then removes the entry keyed by that name and then the name entry itself.
 */
package com.hp.util;

import com.hp.tpd.share.lockbox.LockBox;
import com.hp.tpd.share.lockbox.LockBoxException;
import com.hp.tpd.share.lockbox.LockBoxFactory;
import com.hp.tpd.share.security.SecurityConfig;

public class ClearAdminCredential {
    public static void main(String args[]) {
        try {
            LockBox<String> lockbox = LockBoxFactory.getInstance("lockbox");
            String adminUserName = lockbox.get(SecurityConfig.LOCAL_ADMIN_USERNAME);
            if (adminUserName != null) {
                // Because of short-circuit evaluation, if the first removal fails the name entry
                // is left in place.
                if (!lockbox.remove(adminUserName) || !lockbox.remove(SecurityConfig.LOCAL_ADMIN_USERNAME))
                    System.err.println("Could not clear admin credential");
            } else {
                System.err.println("Local admin credential not found");
                // The program exits with 1 only when a first argument is given and it isn't
                // "quiet". With no arguments it ends normally.
                if (args != null && args.length > 0 && !args[0].equals("quiet"))
                    System.exit(1);

            }
        } catch (LockBoxException e) {
            // Lockbox errors are printed, and the program ends with 1.
            System.err.println(e.getLocalizedMessage());
            System.exit(1);
        }
    }
}
