/*
 * Tests the trusted-credentials service through the server and the command-line clients that use
 * it: the admin credential, connecting arrays once their certificates are validated, and who may
 * manage connections. Before each test, clean builds a new client, prepares and logs in the local
 * admin, deletes every stored credential and drops the validated fingerprints from the lockbox, so
 * each array must have its certificate validated again. call sends to a path under trustedservice
 * or to an absolute https location, and copies any Location header into the parsed body as
 * "location". state joins the two connection fields so a test can compare both in one assertion.
 */
package com.hp.tpd.foundation.web.v1.service;

import static com.hp.util.Rest.ADMIN;
import static com.hp.util.Rest.base;
import static com.hp.util.Rest.body;
import static com.hp.util.Rest.client;
import static com.hp.util.Rest.login;
import static com.hp.util.Rest.mapper;
import static com.hp.util.Rest.send;
import static com.hp.util.Rest.server;
import static com.hp.util.Run.BASE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.tpd.foundation.web.FoundationServer;
import com.hp.tpd.share.lockbox.LockBox;
import com.hp.tpd.share.lockbox.LockBoxFactory;
import com.hp.tpd.share.security.SecurityConfig;
import com.hp.tpd.share.web.WebTargetHelper;
import com.hp.util.AutoAcceptCerts;
import com.hp.util.Rest;
import com.hp.util.Run;
import com.tpd.inform.api.TPDApi;

import java.io.File;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import lab.Lab;

/** The trusted-credentials service through the server, and its command-line clients. */
class TrustedCredentialsRestV1Test {
    /**
     * Left without its closing brace so that callers can append more fields or just "}"; connect 1
     * asks for the connection when the credential is created.
     */
    private static final String ARRAY1 = "{\"systemAddress\":\"203.0.113.52\",\"username\":\"3paradm\","
            + "\"password\":\"PASSWORD_PLACEHOLDER\",\"connect\":1";
    /**
     * The server's lockbox store; the tests remove or put keys in it directly to set up each case.
     */
    private static final LockBox<String> lockbox = LockBoxFactory.getInstance("lockbox");
    /**
     * Token of the local admin, obtained again before each test.
     */
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        Rest.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /** No credentials nor validated certificates; the local administrator admin / Adm1n-pass, logged in. */
    @BeforeEach
    void clean() throws Exception {
        // a new client: the server may have closed the connections of the last one
        client = WebTargetHelper.getResteasyClient(URI.create(base), 1, TimeUnit.MINUTES);
        Rest.localAdmin();
        admin = login(ADMIN);
        call("DELETE", "credentials", admin, null, 204);
        // Clearing the validated fingerprints makes every certificate need validation again in the
        // next test.
        lockbox.remove("validated_cert_fingerprints");
    }

    @AfterEach
    void closeClient() {
        client.close();
    }

    /** The JSON body (and "location") of trustedservice/path or a URL, after checking the status. */
    private static JsonNode call(String method, String path, String token, String json, int status) throws Exception {
        // Locations come back as absolute https URLs and are used as they are; any other path is
        // taken as relative to trustedservice.
        Response response = send(client.target(path.startsWith("https:") ? path : base + "trustedservice/" + path)
                .request().header("Authorization", token), method, json);
        String text = body(response, status);
        // An empty or missing body is read as {}, so callers can chain path() calls and the
        // location can be added.
        JsonNode node = mapper.readTree(text == null || text.isEmpty() ? "{}" : text);
        if (response.getLocation() != null) {
            ((ObjectNode) node).put("location", response.getLocation().toString());
        }
        return node;
    }

    private static String state(JsonNode cred) {
        // For example "CONNECTION_CONNECTED CONNECTION_DETAIL_NONE".
        return cred.path("connectionState").asText() + " " + cred.path("connectionDetailState").asText();
    }

    @Test
    void adminCredentialIsCreatedOnceAndChangedWithTheCurrentPassword() throws Exception {
        // Removing both entries leaves no admin credential set, as the first GET confirms.
        lockbox.remove("admin");
        lockbox.remove(SecurityConfig.LOCAL_ADMIN_USERNAME);
        assertEquals("false", call("GET", "admincredentials", null, null, 200).path("adminCredentialSet").asText());
        // A user name with a space answers 400; the first valid create needs no token, and a
        // second create answers 409 with Foundation.0044.
        call("POST", "admincredentials", null, "{\"adminUsername\":\"two words\",\"newPassword\":\"x\"}", 400);
        call("POST", "admincredentials", null, "{\"adminUsername\":\"admin\",\"newPassword\":\"Pass-1\"}", 204);
        assertEquals("Foundation.0044", call("POST", "admincredentials", null,
                "{\"adminUsername\":\"admin\",\"newPassword\":\"Pass-2\"}", 409).path("messages").get(0)
                .path("messageKey").asText());
        assertEquals("true", call("GET", "admincredentials", null, null, 200).path("adminCredentialSet").asText());
        // adminLogin marks the login as the admin credential's.
        String token = login("{\"username\":\"admin\",\"password\":\"Pass-1\",\"adminLogin\":true}");
        // A wrong or missing current password answers 400 and no token answers 401; only the full
        // change with a token succeeds.
        call("PUT", "admincredentials/admin", token, "{\"currentPassword\":\"bad\",\"newPassword\":\"Pass-2\"}", 400);
        call("PUT", "admincredentials/admin", token, "{\"newPassword\":\"Pass-2\"}", 400);
        String change = "{\"currentPassword\":\"Pass-1\",\"newPassword\":\"Pass-2\"}";
        call("PUT", "admincredentials/admin", null, change, 401);
        call("PUT", "admincredentials/admin", token, change, 204);
        login("{\"username\":\"admin\",\"password\":\"Pass-2\",\"adminLogin\":true}");
    }

    @Test
    void arrayConnectsOnceItsCertificateIsValidated() throws Exception {
        // A new credential waits, disconnected, until its certificate is validated.
        JsonNode created = call("POST", "credentials/", admin, ARRAY1 + "}", 201);
        String location = created.path("location").asText();
        String uid = created.path("uid").asText();
        JsonNode cred = call("GET", location, admin, null, 200);
        assertEquals("CONNECTION_DISCONNECTED CONNECTION_DETAIL_CERT_VALIDATION_NEEDED", state(cred));
        String fp = cred.path("certFingerprint").asText();
        // The pending certificate can be read by its fingerprint without a token; an unknown
        // fingerprint in matrix form answers 404.
        assertEquals(fp, call("GET", "certs/unvalidated/" + fp, null, null, 200).path("fingerprint").asText());
        call("GET", "certs/unvalidated;certFingerprint=other", null, null, 404);
        // connecting again without validating answers the certificate to validate
        assertEquals(fp, call("PUT", location, admin, "{\"connect\":1}", 400).path("fingerprint").asText());
        // Sending the fingerprint with certValidated 1 connects the array and takes its
        // certificate off the unvalidated list.
        cred = call("PUT", location, admin, ARRAY1 + ",\"certFingerprint\":\"" + fp + "\",\"certValidated\":1}", 200);
        assertEquals("CONNECTION_CONNECTED CONNECTION_DETAIL_NONE", state(cred));
        // The connected array is registered with the API under its systemWWN, with the name
        // array1.
        assertEquals("array1", TPDApi.getInstance().getArrayManager().getArray(cred.path("systemWWN").asText())
                .getName());
        call("GET", "certs/unvalidated/" + fp, null, null, 404);
        assertEquals(uid, call("GET", "credentials?filter=hostName:203.0.113.52", admin, null, 200).path("members")
                .get(0).path("uid").asText());
        // With listActions the credential answers its actions; subscribe without client-url
        // answers 400.
        assertEquals("subscribe", call("GET", location + "?listActions=true", admin, null, 200).get(0)
                .path("action").asText());
        call("POST", location, admin, "{\"action\":\"subscribe\",\"parameters\":{\"event-type\":\"all\"}}", 400);
        call("POST", location, admin, "{\"action\":\"subscribe\",\"parameters\":{\"event-type\":\"all\","
                + "\"client-url\":\"https://client.example\"}}", 201);
        assertEquals(1, call("GET", "connectedSystemCount", null, null, 200).asInt());
        assertEquals("array1", call("GET", "dialogdata/remove", null, null, 200).get(0).path("systemName").asText());
        // Body prefix for the bulk change; the tests end it with false} or true}.
        String several = "{\"uidList\":[\"" + uid + "\"],\"connect\":";
        call("PUT", "credentials", admin, several + "false}", 200);
        assertEquals(0, call("GET", "connectedSystemCount", null, null, 200).asInt());
        // a removed certificate is to be validated again
        call("DELETE", "certs/" + fp, admin, null, 204);
        assertEquals("CONNECTION_DISCONNECTED CONNECTION_DETAIL_CERT_VALIDATION_NEEDED",
                state(call("PUT", "credentials", admin, several + "true}", 200).path(uid)));
        call("DELETE", location, admin, null, 204);
        // A second delete also answers 204; only the GET shows that the credential is gone.
        call("DELETE", location, admin, null, 204);
        call("GET", location, admin, null, 404);
    }

    @Test
    void wrongPasswordAndUnknownAddressEndDisconnected() throws Exception {
        // A wrong password still creates the credential; the failure only shows once the
        // certificate is validated.
        String bad = call("POST", "credentials", admin, ARRAY1.replace("PASSWORD_PLACEHOLDER", "bad") + "}", 201)
                .path("location").asText();
        String fp = call("GET", bad, admin, null, 200).path("certFingerprint").asText();
        assertEquals("CONNECTION_DISCONNECTED CONNECTION_DETAIL_LOGIN_FAILED", state(call("PUT", bad, admin,
                "{\"certFingerprint\":\"" + fp + "\",\"certValidated\":1}", 200)));
        // An unresolvable address ends as HOST_UNREACHABLE without any certificate step.
        String unknown = call("POST", "credentials", admin, ARRAY1.replace("203.0.113.52", "nosuch.example") + "}",
                201).path("uid").asText();
        assertEquals("CONNECTION_DISCONNECTED CONNECTION_DETAIL_HOST_UNREACHABLE",
                state(call("GET", "credentials/" + unknown, admin, null, 200)));
        // The bulk delete reports only the uids it could not delete, here gone; unknown is
        // deleted, leaving only the credential with the bad password.
        assertEquals("{\"gone\":\"trusted credential gone not found\"}", call("DELETE",
                "selectedcredentials;uidList=" + unknown + ",gone", admin, null, 200).toString());
        assertEquals(1, call("GET", "credentials", admin, null, 200).path("total").asInt());
    }

    @Test
    void onlyTheLocalAdminOrTheLocalChallengeManageConnections() throws Exception {
        JsonNode array1 = call("POST", "credentials", admin, ARRAY1 + "}", 201);
        // array1 is connected first, so the operator tests below act on a real connection.
        call("PUT", array1.path("location").asText(), admin, "{\"certValidated\":1,\"certFingerprint\":\""
                + array1.path("certFingerprint").asText() + "\"}", 200);
        String operator = login("{\"username\":\"operator\",\"password\":\"op3rator\"}");
        // A logged-in array user is refused with 403 and Foundation.0020 on every credential
        // action.
        assertEquals("Foundation.0020", call("GET", "credentials", operator, null, 403).path("messages").get(0)
                .path("messageKey").asText());
        call("POST", "credentials", operator, ARRAY1 + "}", 403);
        call("DELETE", "credentials", operator, null, 403);
        String fp = array1.path("certFingerprint").asText();
        // Certificate deletion, in both the path and the matrix form, answers 401 without a token
        // and 403 for the operator.
        call("DELETE", "certs/" + fp, null, null, 401);
        call("DELETE", "certs;certFingerprint=" + fp, null, null, 401);
        call("DELETE", "certs/" + fp, operator, null, 403);
        call("DELETE", "certs;certFingerprint=" + fp, operator, null, 403);
        // The challenge value the server compares against the LocalChallenge header.
        lockbox.put("local_audit_challenge", "local-secret");
        String pending = call("POST", "credentials", admin, ARRAY1.replace("203.0.113.52", "array2.example")
                .replace("PASSWORD_PLACEHOLDER", "array2pass") + "}", 201).path("location").asText();
        for (String challenge : new String[] { "guess", "local-secret" }) {
            Response response = client.target(base + "trustedservice/autoacceptall").request()
                    .header("LocalChallenge", challenge).put(Entity.json(""));
            response.close();
            // The wrong challenge is refused with 403 and the stored one is accepted with 200.
            assertEquals(challenge.equals("guess") ? 403 : 200, response.getStatus());
        }
        // autoacceptall accepted array2's waiting certificate, so it is now connected.
        assertEquals("CONNECTION_CONNECTED CONNECTION_DETAIL_NONE", state(call("GET", pending, admin, null, 200)));
    }

    @Test
    void autoAcceptCertsAcceptsEveryCertificateWaiting() throws Exception {
        String location = call("POST", "credentials", admin, ARRAY1 + "}", 201).path("location").asText();
        // The client is given the admin login and the port of the running server.
        AutoAcceptCerts.main(new String[] { "admin", "Adm1n-pass", String.valueOf(URI.create(base).getPort()) });
        assertEquals("CONNECTION_CONNECTED CONNECTION_DETAIL_NONE", state(call("GET", location, admin, null, 200)));
        // Run in a separate JVM with a single argument, it prints only its usage line.
        Run usage = Run.java(new File("."), null, "com.hp.util.AutoAcceptCerts", "admin");
        assertEquals("AutoAcceptCerts: adminuser adminpassword [port]\n", usage.out);
    }

    /** AddArrayToSSMC calls the server at port 8443 and checks the array's version over its CLI (the lab's). */
    @Test
    void addArrayConnectsTheDefaultOrTheGivenArray() throws Exception {
        Lab lab = Lab.start(new File(BASE, "stubs/lab"));
        Server fixed = null;
        try {
            // A second server on the fixed port 8443, stopped in finally along with the lab.
            fixed = FoundationServer.start(8443);
            // Without an array argument the client adds the default array, which ends Created and
            // validated.
            Run run = Run.java(new File("."), null, Run.HOSTS, "com.hp.util.AddArrayToSSMC", "admin", "Adm1n-pass");
            assertTrue(run.out.contains("Adding Array 203.0.113.52 to local SSMC results: Created"), run.out);
            assertTrue(run.out.contains("\"certValidated\" : 1 }"), run.out);
            run = Run.java(new File("."), null, Run.HOSTS, "com.hp.util.AddArrayToSSMC", "admin", "Adm1n-pass",
                    "array2.example", "3paradm", "array2pass");
            // array2 reports a development build, so it is skipped.
            assertTrue(run.out.contains("Array - array2.example contains DEV Build . So skipping"), run.out);
            // With the fingerprint dropped, the next run must validate the certificate again
            // before its PUT.
            lockbox.remove("validated_cert_fingerprints");
            run = Run.java(new File("."), null, Run.HOSTS, "com.hp.util.AddArrayToSSMC", "admin", "Adm1n-pass",
                    "array1.example", "3paradm", "PASSWORD_PLACEHOLDER");
            assertTrue(run.out.contains("Validated and calling PUT"), run.out);
            run = Run.java(new File("."), null, "com.hp.util.ConnectionManager");
            // (?s) lets .* cover the earlier output, so only the last two lines are pinned: both
            // addresses connected with no detail state.
            assertTrue(run.out.matches("(?s).*203.0.113.52 +true +CONNECTED +CONNECTION_DETAIL_NONE\n"
                    + "127.0.0.20 +true +CONNECTED +CONNECTION_DETAIL_NONE\n"), run.out);
        } finally {
            lab.close();
            if (fixed != null) {
                fixed.stop();
            }
        }
    }
}
