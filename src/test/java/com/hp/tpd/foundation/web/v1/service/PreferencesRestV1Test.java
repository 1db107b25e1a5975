/*
 * Resets the stored preferences, then opens the server once with NeedPrefs added and drives the
 * preferences service through Rest.call. It covers per-user and per-domain create, read, update
 * and delete, validation, persistence across a restart, and mass updates including global names
 * and the SMTP password. It also covers the certificate listing on the service processor, the
 * merged view of the logged-in user, the email and directory checks, and the user-preferences
 * filter. All tests share one server and one store; most use a user name of their own so their
 * entries stay apart.
 */
package com.hp.tpd.foundation.web.v1.service;

import static com.hp.util.Rest.ADMIN;
import static com.hp.util.Rest.base;
import static com.hp.util.Rest.body;
import static com.hp.util.Rest.call;
import static com.hp.util.Rest.client;
import static com.hp.util.Rest.json;
import static com.hp.util.Rest.login;
import static com.hp.util.Rest.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.tpd.foundation.web.NeedUserPreferences;
import com.hp.tpd.share.CredentialUtils;
import com.hp.tpd.share.lockbox.LockBoxFactory;
import com.hp.tpd.share.resteasy.filters.ClientSessionDataStore;
import com.hp.util.Rest;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.server.SMTPServer;

import lab.MailServer;

/** The preferences service and the user-preferences filter through the server. */
class PreferencesRestV1Test {
    /** A resource that needs the user's preferences: it answers those of its request. */
    @javax.ws.rs.Path("/needprefs")
    public static class NeedPrefs {
        @GET
        @Produces("application/json")
        @NeedUserPreferences
        public Map<String, String> get() {
            // Returns whatever the filter put into this request's session data; a request without
            // a token gets an empty map, as the last test shows.
            return ClientSessionDataStore.INSTANCE.getSessionData().getPreferences();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Rest.localAdmin();
        // Erasing the file and dropping the in-memory map together make the server start from an
        // empty store, whatever earlier runs left behind.
        PreferencesRestV1.erasePreferencesFile();
        PreferencesRestV1.allPrefs = null;
        Rest.open(NeedPrefs.class);
    }

    @AfterAll
    static void stop() throws Exception {
        Rest.stop();
    }

    private static JsonNode prefs(String path) throws Exception {
        // Creates a=1 for tests where any one stored preference will do; the created preference
        // comes back, so id() can take its number.
        return call("POST", path, null, "{\"name\":\"a\",\"value\":\"1\"}", 201);
    }

    /** name=value of each member of the list at path, in order. */
    private static String list(String path, String token) throws Exception {
        StringBuilder names = new StringBuilder();
        for (JsonNode pref : call("GET", path, token, null, 200).path("members")) {
            // Each entry is followed by a space, e.g. "a=1 b=2 ", and the contains and matches
            // checks below rely on that trailing space.
            names.append(pref.path("name").asText()).append('=').append(pref.path("value").asText()).append(' ');
        }
        return names.toString();
    }

    private static String id(JsonNode pref) {
        // The greedy pattern removes everything up to the last slash, leaving the id segment of
        // the uri.
        return pref.path("uri").asText().replaceAll(".*/", "");
    }

    @Test
    void preferencesAreCreatedReadUpdatedAndDeletedPerUserAndPerDomain() throws Exception {
        // The same steps run for a plain user and for a user under domain dom1.
        for (String user : new String[] { "ann", "ann/dom1" }) {
            String p = "preferencesservice/" + user + "/preferences";
            String id = id(call("POST", p, null, "{\"name\":\"sr-theme\",\"value\":\"dark\"}", 201));
            assertEquals("dark", call("GET", p + "/" + id, null, null, 200).path("value").asText());
            call("PUT", p + "/" + id, null, "{\"name\":\"sr-theme\",\"value\":\"light\"}", 200);
            // The X path is a mass update. Of the two sr-mainmenu entries the later one, y, is
            // what the list shows; menuItemChanged comes back "true" for this batch, which sets
            // sr-mainmenu.
            assertEquals("true", call("PUT", p + "X", null, "[{\"name\":\"sr-theme\",\"value\":\"blue\"},"
                    + "{\"name\":\"sr-mainmenu\",\"value\":\"x\"},{\"name\":\"sr-mainmenu\",\"value\":\"y\"}]", 200)
                    .path("menuItemChanged").asText());
            // sr-scheduledreports-smtpauthentication=false appears though it was never posted, and
            // the names run in sorted order.
            assertTrue(list(p, null).contains("sr-mainmenu=y sr-scheduledreports-smtpauthentication=false sr-theme=blue"),
                    list(p, null));
            call("DELETE", p + "/" + id, null, null, 204);
            call("GET", p + "/" + id, null, null, 404);
            // Deleting the whole collection works once; a second delete finds nothing and gets
            // 404.
            call("DELETE", p + "/", null, null, 204);
            call("DELETE", p + "/", null, null, 404);
        }
    }

    @Test
    void theDomainOfAUserIsItsOwnUserKey() throws Exception {
        String id = id(call("POST", "preferencesservice/bea/dom1/preferences", null, "{\"name\":\"a\",\"value\":\"1\"}", 201));
        // %5C is a backslash, so bea\dom1 reaches the entry created under bea/dom1; neither bea
        // alone nor bea/dom2 finds it.
        assertEquals("1", call("GET", "preferencesservice/bea%5Cdom1/preferences/" + id, null, null, 200).path("value").asText());
        call("GET", "preferencesservice/bea/preferences/" + id, null, null, 404);
        call("GET", "preferencesservice/bea/dom2/preferences/" + id, null, null, 404);
    }

    @Test
    void badNamesAndValuesDuplicatesAndUnknownsAreRefused() throws Exception {
        String p = "preferencesservice/cy/preferences";
        String id = id(prefs(p));
        // An empty name, a name with a space and a null value are each refused with 400.
        for (String bad : new String[] { "{\"name\":\"\",\"value\":\"1\"}", "{\"name\":\"a b\",\"value\":\"1\"}",
            "{\"name\":\"b\",\"value\":null}" }) {
            call("POST", p, null, bad, 400);
        }
        // Posting an existing name again is a conflict rather than an update.
        call("POST", p, null, "{\"name\":\"a\",\"value\":\"2\"}", 409);
        // A PUT may not rename a preference or null its value (400). An unknown id, or another
        // user's path, gets 404.
        call("PUT", p + "/" + id, null, "{\"name\":\"b\",\"value\":\"2\"}", 400);
        call("PUT", p + "/" + id, null, "{\"name\":\"a\",\"value\":null}", 400);
        call("PUT", p + "/99999", null, "{\"name\":\"a\",\"value\":\"2\"}", 404);
        call("GET", "preferencesservice/nobody/preferences/" + id, null, null, 404);
        call("DELETE", "preferencesservice/nobody/preferences/" + id, null, null, 404);
    }

    @Test
    void preferencesSurviveARestartAndNewOnesKeepTheirIds() throws Exception {
        String p = "preferencesservice/dee/preferences";
        // gid is reset to 0 before and after the restart, and the map is dropped, so the new
        // server reloads the file. The stored a=1 must still answer and b=2 must be added beside
        // it.
        PreferencesRestV1.gid = 0;
        String first = id(prefs(p));
        server.stop();
        PreferencesRestV1.allPrefs = null;
        PreferencesRestV1.gid = 0;
        Rest.start(NeedPrefs.class);
        assertEquals("1", call("GET", p + "/" + first, null, null, 200).path("value").asText());
        call("POST", p, null, "{\"name\":\"b\",\"value\":\"2\"}", 201);
        assertTrue(list(p, null).matches("a=1 .* b=2 .*"), list(p, null));
    }

    @Test
    void aNewGlobalPreferenceOfAMassUpdateAnswersAtItsUri() throws Exception {
        // Gives eve a stored preference before the mass update adds the global one.
        prefs("preferencesservice/eve/preferences");
        call("PUT", "preferencesservice/eve/preferencesX", null, "[{\"name\":\"globalprefs-motd\",\"value\":\"hi\"}]", 200);
        String uri = "missing";
        for (JsonNode pref : call("GET", "preferencesservice/eve/preferences", null, null, 200).path("members")) {
            if (pref.path("name").asText().equals("globalprefs-motd")) {
                // The listed uri is absolute; stripping the base turns it into a path for call.
                uri = pref.path("uri").asText().replace(Rest.base, "");
            }
        }
        // If the global preference is not listed, uri stays "missing" and this GET cannot succeed.
        assertEquals("hi", call("GET", uri, null, null, 200).path("value").asText());
    }

    @Test
    void theSmtpPasswordOfAMassUpdateGoesToTheLockboxWhenAuthenticationIsOnBeforeOrAfterIt() throws Exception {
        String p = "preferencesservice/fay/preferences";
        // The password comes before the authentication flag in the same batch and still reaches
        // the lockbox under user fay.
        call("PUT", p + "X", null, "[{\"name\":\"sr-scheduledreports-smtppassword\",\"value\":\"Pw-one\"},"
                + "{\"name\":\"sr-scheduledreports-smtpauthentication\",\"value\":\"true\"}]", 200);
        assertEquals("Pw-one", CredentialUtils.getEsmtpUsersFromLockBox(LockBoxFactory.getInstance("lockbox")).get("fay"));
        // A later batch with only the password is stored too, because authentication is already
        // on.
        call("PUT", p + "X", null, "[{\"name\":\"sr-scheduledreports-smtppassword\",\"value\":\"Pw-two\"}]", 200);
        assertEquals("Pw-two", CredentialUtils.getEsmtpUsersFromLockBox(LockBoxFactory.getInstance("lockbox")).get("fay"));
        // Neither password appears as a listed preference value.
        assertFalse(list(p, null).contains("Pw-"), list(p, null));
    }

    @Test
    void onTheServiceProcessorTheCertificateIsListedInAnyLocaleAndOnlyTheAdministratorReplacesIt() throws Exception {
        Rest.connect("array1", "203.0.113.52", "array1.example");
        String admin = login(ADMIN);
        String viewer = login("{\"username\":\"viewer\",\"password\":\"v1ewer\"}");
        // Captures the digits of application-certSerialNumber from the listing; (?s) lets the dots
        // span line breaks.
        String serial = "(?s).*application-certSerialNumber=(\\d+) .*";
        Locale locale = Locale.getDefault();
        // The service-processor property and the German locale are set here and restored in
        // finally, so other tests see neither.
        System.setProperty("tpd.sp", "true");
        Locale.setDefault(Locale.GERMANY);
        try {
            String before = list("preferencesservice/admin/preferences", admin).replaceAll(serial, "$1");
            assertTrue(before.matches("\\d+"), before);
            // A viewer's mass update of the sign-request key is refused with 403, and the
            // administrator's serial must be unchanged afterwards.
            call("PUT", "preferencesservice/viewer/preferencesX", viewer,
                    "[{\"name\":\"application-certSignRequestKey\",\"value\":\"SELF_SIGNED\"}]", 403);
            assertEquals(before, list("preferencesservice/admin/preferences", admin).replaceAll(serial, "$1"));
        } finally {
            Locale.setDefault(locale);
            System.clearProperty("tpd.sp");
        }
    }

    @Test
    void theCurrentUserGetsItsPreferencesMergedWithTheDefaultsAndExamples() throws Exception {
        String token = login(ADMIN);
        String id = id(call("POST", "preferencesservice/admin/preferences", null,
                "{\"name\":\"general-dateformat\",\"value\":\"yyyy-MM-dd\"}", 201));
        // Each example result is the example pattern applied to today's date.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Both views list general-dateformat first. isDefaultValue is true only in the defaults
        // view, since the admin's stored value differs from the default.
        for (String path : new String[] { "preferencesservice/preferences", "preferencesservice/defaultpreferences" }) {
            JsonNode date = call("GET", path, token, null, 200).path("members").get(0);
            assertEquals("general-dateformat", date.path("name").asText());
            assertEquals(path.endsWith("defaultpreferences"), date.path("isDefaultValue").asBoolean());
            assertTrue(date.path("hasDefault").asBoolean() && date.path("exampleValues").toString()
                    .contains("{\"value\":\"yyyy-MM-dd\",\"exampleResult\":\"" + today + "\"}"), date.toString());
        }
        assertTrue(list("preferencesservice/preferences", token).startsWith(
                "general-dateformat=yyyy-MM-dd general-timeformat=h:mm:ss a sr-scheduledreports-smtpauthentication=false "));
        // an update to the default value and away from it
        for (String value : new String[] { "MMM d, yyyy", "yyyy-MM-dd" }) {
            // Setting "MMM d, yyyy" reports isDefaultValue true, so that is the default; setting
            // the value back reports false.
            assertEquals(value.startsWith("MMM"), call("PUT", "preferencesservice/admin/preferences/" + id, null,
                    "{\"name\":\"general-dateformat\",\"value\":\"" + value + "\"}", 200).path("isDefaultValue").asBoolean());
        }
        // An unknown token is refused with 401.
        call("GET", "preferencesservice/preferences", "bad", null, 401);
    }

    @Test
    void aTestEmailArrivesAtTheMailServerAndAWrongPortFails(@TempDir Path mail) throws Exception {
        // The two calls below differ only in the port given after this query.
        String q = "preferencesservice/testemail?smtpServer=smtp.corp.example&emailIds=ops@corp.example&smtpPort=";
        MailServer started = null;
        // another run may hold the relay's address for a while
        for (int wait = 0; started == null; wait++) {
            try {
                started = MailServer.start(mail.toFile());
            } catch (RuntimeException e) {
                if (wait == 60) {
                    throw e;
                }
                Thread.sleep(2000);
            }
        }
        // try-with-resources closes the relay even when an assertion fails.
        try (MailServer relay = started) {
            assertEquals("NORMAL", call("GET", q + "25", null, null, 200).path("state").asText());
            File[] sent = mail.toFile().listFiles();
            // Exactly one message file is written, its name ending in the recipient address.
            assertTrue(sent.length == 1 && sent[0].getName().endsWith("-ops@corp.example.eml"));
            assertEquals("FAILED", call("GET", q + "26", null, null, 200).path("state").asText());
        }
    }

    @Test
    void aTestEmailLogsInWithThePasswordOfItsHeader() throws Exception {
        // An SMTP relay on a free local port that requires login and accepts only the password
        // Mail-pw; received messages are discarded.
        SMTPServer relay = SMTPServer.port(0).bindAddress(InetAddress.getByName("localhost")).requireAuth()
                .authenticationHandlerFactory(new EasyAuthenticationHandlerFactory((user, password, context) -> {
                    if (!"Mail-pw".equals(password)) {
                        throw new LoginFailedException();
                    }
                })).messageHandler((context, from, to, data) -> {
                }).build();
        relay.start();
        try {
            // The password travels in the smtpPassword header, while the user name and the relay's
            // allocated port go in the query.
            assertEquals("NORMAL", json(body(client.target(base + "preferencesservice/testemail?smtpServer=localhost"
                    + "&smptUserName=mailer&emailIds=ops@corp.example&smtpPort=" + relay.getPortAllocated()).request()
                    .header("smtpPassword", "Mail-pw").get(), 200)).path("state").asText());
        } finally {
            relay.stop();
        }
    }

    @Test
    void theDirectoryAccessTestTellsAFolderFromAMissingOne(@TempDir Path dir) throws Exception {
        String q = "preferencesservice/testdirectoryaccess?directoryPath=";
        // The existing temp folder reports NORMAL; a child that was never created reports FAILED.
        assertEquals("NORMAL", call("GET", q + dir, null, null, 200).path("state").asText());
        assertEquals("FAILED", call("GET", q + dir.resolve("missing"), null, null, 200).path("state").asText());
    }

    @Test
    void aResourceThatNeedsUserPreferencesGetsThoseOfTheSessionsUserAfterEachChange() throws Exception {
        String token = login(ADMIN);
        // The preference is created without a token, yet the admin's session sees it, so the
        // filter reads the admin's stored preferences per request.
        String id = id(call("POST", "preferencesservice/admin/preferences", null, "{\"name\":\"sr-unit\",\"value\":\"GiB\"}", 201));
        JsonNode prefs = call("GET", "needprefs", token, null, 200);
        assertEquals("GiB", prefs.path("sr-unit").asText());
        assertEquals("false", prefs.path("sr-scheduledreports-smtpauthentication").asText());
        // After the update the next request sees TiB, so the filter does not keep the earlier
        // value.
        call("PUT", "preferencesservice/admin/preferences/" + id, null, "{\"name\":\"sr-unit\",\"value\":\"TiB\"}", 200);
        assertEquals("TiB", call("GET", "needprefs", token, null, 200).path("sr-unit").asText());
        // Without a token the resource answers an empty map.
        assertEquals("{}", call("GET", "needprefs", null, null, 200).toString());
    }
}
