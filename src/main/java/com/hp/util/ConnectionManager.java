/*
 * A command-line tool that lists, or removes, the array credentials kept in the lockbox, with all
 * access going through CredentialUtils.
 */
package com.hp.util;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.CredentialUtils;
import com.hp.tpd.share.lockbox.LockBoxException;
import com.tpd.inform.data.comm.TPDTrustedCredentials;

import java.io.File;
import java.util.List;

public class ConnectionManager {

    public static void main(String[] args) throws Exception {

        // With no arguments, or "list", it lists the arrays. "remove <ip>" needs exactly two
        // arguments; anything else prints usage.
        if (args == null || args.length < 1 || args[0].equals("list")) {
            doListArrays();
        } else if (args[0].equals("remove") && args.length == 2) {
            doRemoveArray(args[1]);
        } else {
            usage();
        }
    }

    private static void doRemoveArray(String arrayIp) throws BaseException,
                    LockBoxException {

        // The lookup is by IP, but the removal uses the credential's UID. An unknown IP only
        // prints a message.
        TPDTrustedCredentials cred = CredentialUtils.getFromLockBoxByIP(arrayIp);
        if (cred == null) {
            System.out.println("Could not fine array " + arrayIp);
        } else {

            System.out.println("Removing array " + arrayIp);
            CredentialUtils.removeFromLockBox(cred.getUID());
        }

    }

    private static void doListArrays() throws BaseException, LockBoxException {

        // The working directory is printed before the lockbox is read.
        File here = new File(".");
        System.out.println("cwd = " + here.getAbsolutePath());

        List<String> arrayIPs = CredentialUtils.getIpAddressesInLockBox();

        System.out
                        .println("Array IP           Connect?          State                   State Detail");
        for (String arrayIP : arrayIPs) {

            TPDTrustedCredentials cred = CredentialUtils.getFromLockBoxByIP(arrayIP);

            // Field widths of 18, 17 and 23 line up with the header columns printed above.
            System.out.println(String.format("%-18s %-17s %-23s %s"
                            , arrayIP
                            , cred.isConnect()
                            , cred.getConnectionState().toString()
                            , cred.getConnectionDetailState().toEnumString()
                            ));
        }
    }

    private static void usage() {
        System.out.println("Usage: ConnectionManager [list]        list the arrays in the lockbox");
        System.out.println("       ConnectionManager remove <ip>   remove the array with that IP address");
    }
}
