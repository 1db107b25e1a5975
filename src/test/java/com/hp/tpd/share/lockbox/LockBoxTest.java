/*
 * Tests the lockbox, the command-line tools that read and change it, and its upgrade from the 2.x
 * format, using lockbox.* files in the working directory. Before each test, reset deletes the
 * current and 2.x files and their key files, so every test starts with no lockbox. The tools run
 * in a separate JVM through Run.java, so they see only what the test has already written to disk.
 * current and old open the same base name in the current format and in the 2.x format.
 */
package com.hp.tpd.share.lockbox;

import static com.tpd.inform.data.comm.TPDConnectionDetailState.CERT_VALIDATION_NEEDED;
import static com.tpd.inform.data.comm.TPDConnectionDetailState.NONE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.hp.tpd.foundation.util.LockBoxUpgrade;
import com.hp.tpd.foundation.web.FoundationServer;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.CredentialUtils;
import com.hp.tpd.share.security.SecurityConfig;
import com.hp.util.Run;
import com.tpd.inform.data.comm.TPDConnectionDetailState;
import com.tpd.inform.data.comm.TPDConnectionState;
import com.tpd.inform.data.comm.TPDTrustedCredentials;

/** The lockbox, its command line tools and its upgrade, in the base directory (the working directory). */
class LockBoxTest {

    private final LockBox<Object> current = LockBoxFactory.getInstance("lockbox");

    private final LockBox<String> old = LockBoxFactory.getVersion2_xInstance("lockbox");

    @BeforeEach
    void reset() {
        for (String name : new String[] {"lockbox.lb3", "lockbox.lb3.key", "lockbox.lb2", "lockbox.lb2.key"}) {
            new File(name).delete();
        }
    }

    /**
     * Runs a tool's main class in a child JVM in the working directory, with no standard input.
     */
    private static Run run(String... args) throws Exception {
        return Run.java(new File("."), null, args);
    }

    /**
     * A connected, trusted array credential whose UID is "uid-" plus its IP.
     */
    private static TPDTrustedCredentials cred(String ip, TPDConnectionDetailState detail) {
        return new TPDTrustedCredentials("uid-" + ip, ip, "array", true, TPDConnectionState.CONNECTED, detail, "AB:CD");
    }

    @Test
    void connectionManagerListsAndRemovesArrays() throws Exception {
        // Two arrays are stored with different detail states, so the listing must show both
        // states.
        CredentialUtils.saveInLockBox(LockBoxFactory.getInstance("lockbox"), cred("192.0.2.10", NONE));
        CredentialUtils.saveInLockBox(LockBoxFactory.getInstance("lockbox"), cred("192.0.2.11", CERT_VALIDATION_NEEDED));
        String list = run("com.hp.util.ConnectionManager").out;
        assertTrue(list.contains("192.0.2.10         true              CONNECTED               CONNECTION_DETAIL_NONE\n")
                && list.contains("192.0.2.11         true              CONNECTED               "
                        + "CONNECTION_DETAIL_CERT_VALIDATION_NEEDED\n"), list);
        // An IP that is not stored is reported and nothing is removed.
        assertTrue(run("com.hp.util.ConnectionManager", "remove", "192.0.2.99").out
                .contains("Could not fine array 192.0.2.99"));
        assertTrue(run("com.hp.util.ConnectionManager", "remove", "192.0.2.10").out.contains("Removing array 192.0.2.10"));
        // After the removal only the other array is left, and a lookup of the removed IP gives
        // null.
        assertEquals(List.of("192.0.2.11"), CredentialUtils.getIpAddressesInLockBox());
        assertEquals(null, CredentialUtils.getFromLockBoxByIP("192.0.2.10"));
        // "remove" with no IP prints the usage.
        assertTrue(run("com.hp.util.ConnectionManager", "remove").out.contains("ConnectionManager remove <ip>"));
    }

    @Test
    void clearAdminCredentialRemovesTheAdmin() throws Exception {
        SecurityConfig.setLocalAdminName("admin");
        SecurityConfig.setLocalAdminPassword("admin", "Secret#1");
        // With no argument the tool prints nothing and clears both the admin name and the
        // password.
        Run cleared = run("com.hp.util.ClearAdminCredential");
        assertEquals("", cleared.out);
        assertFalse(SecurityConfig.isLocalAdminNameSet());
        assertEquals(null, SecurityConfig.getLocalAdminPassword("admin"));
        // Run again, the admin is already gone: "quiet" still exits 0 and reports that nothing was
        // found, while an unknown argument exits 1.
        Run quiet = run("com.hp.util.ClearAdminCredential", "quiet");
        assertEquals(0, quiet.exit);
        assertTrue(quiet.out.contains("Local admin credential not found"), quiet.out);
        assertEquals(1, run("com.hp.util.ClearAdminCredential", "now").exit);
    }

    /**
     * A 2.x lockbox with a legacy admin password, a credential and an SMTP user, and a current
     * lockbox at the version given (0: an entry but no version) are upgraded at start.
     */
    @ParameterizedTest
    @CsvSource({"0, admin, true", "1, , true", "2, , false", "3, , false"})
    void upgradeRunsTheStepsFromTheVersionFound(int version, String admin, boolean copied) throws Exception {
        // The 2.x lockbox gets a legacy admin password, an audit challenge, one array credential
        // and one SMTP user.
        old.put("admin", "Legacy#1");
        old.put("local_audit_challenge", "challenge-2x");
        CredentialUtils.saveInLockBox(old, cred("192.0.2.10", NONE));
        CredentialUtils.saveEsmtpCredsInLockBox(old, "mailer", "smtp-secret");
        // Version 0 writes only a challenge entry and no version; the other rows write
        // lockbox_version instead.
        current.put(version == 0 ? "local_audit_challenge" : "lockbox_version", version == 0 ? "challenge-3x" : version);

        // Starting the server runs the upgrade, and stopping it right away leaves only the
        // upgraded files.
        FoundationServer.start(0).stop();

        // Every row ends at version 3.
        assertEquals(3, current.get("lockbox_version"));
        // The legacy admin is carried over only in the row with no version; the other rows' admin
        // column is empty, which the CSV source reads as null.
        assertEquals(admin, SecurityConfig.getLocalAdminName());
        assertEquals(admin == null ? null : "Legacy#1", SecurityConfig.getLocalAdminPassword("admin"));
        // else the start's own random one
        assertEquals(copied, "challenge-2x".equals(current.get("local_audit_challenge")));
        assertEquals(copied ? List.of("192.0.2.10") : List.of(), CredentialUtils.getIpAddressesInLockBox());
        assertEquals(copied ? "uid-192.0.2.10" : null, copied ? CredentialUtils.getFromLockBox().get(0).getUID() : null);
        assertEquals(copied ? Map.of("mailer", "smtp-secret") : Map.of(),
                CredentialUtils.getEsmtpUsersFromLockBox(LockBoxFactory.getInstance("lockbox")));
    }

    @Test
    void upgradeStampsAnEmptyLockboxAndRefusesAnUnknownVersion() throws Exception {
        LockBoxUpgrade upgrade = new LockBoxUpgrade();
        // On an empty lockbox the first call stamps version 2 and the second moves it to 3.
        upgrade.upgradeToLatest();
        assertEquals(2, current.get("lockbox_version"));
        upgrade.upgradeToLatest();
        assertEquals(3, current.get("lockbox_version"));
        // A version above 3 is refused, with a message that names the version.
        current.put("lockbox_version", 4);
        assertTrue(assertThrows(BaseException.class, upgrade::upgradeToLatest).getMessage().contains("version 4"));
    }
}
