/*
 * Drives the session service through the running server, with array1 connected, the local admin
 * prepared and a client certificate for user operator stored in the server's keystore. start
 * writes that keystore file before opening the server, posts a login banner, and builds
 * certClient, which presents the operator certificate; the shared client presents none. call adds
 * an Accept-Language of fr-CH and an optional Authorization header to every request, checks the
 * status and parses the body. Tests that set the sso.enabled or tpd.sp system properties clear
 * them in finally blocks, so the other tests in the same JVM run without them. parseUsername is
 * private and is reached through reflection.
 */
package com.hp.tpd.foundation.web.v1.service;

import static com.hp.util.Rest.ADMIN;
import static com.hp.util.Rest.base;
import static com.hp.util.Rest.body;
import static com.hp.util.Rest.client;
import static com.hp.util.Rest.json;
import static com.hp.util.Rest.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.tpd.foundation.logic.LogicUtil;
import com.hp.tpd.foundation.logic.tpd.DeviceSessionLogicData;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.certificate.WebServerKeyStoreManager;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.util.Rest;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Entity;

import org.codehaus.jackson.JsonNode;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The session service through the server, with array1 connected and a trusted client certificate. */
class SessionsRestV1Test {
    /**
     * The uid under which array1 is reported; the tests use it in paths and in selected-system
     * lists.
     */
    private static final String WWN = "2FF70002AC01855E";
    private static ResteasyClient certClient;

    @BeforeAll
    static void start() throws Exception {
        Rest.localAdmin();
        Rest.connect("array1", "203.0.113.52", "array1.example");
        // the certificate of array1's user operator
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Certificate for subject "CN=operator, O=Lab" over the new public key; the clientcert
        // test reads this subject back.
        X509Certificate cert = Rest.cert("CN=operator, O=Lab", pair.getPublic(), null, pair.getPrivate());
        WebServerKeyStoreManager keyStore = new WebServerKeyStoreManager();
        // The operator certificate becomes a trusted entry in the server's keystore, and the store
        // is written to webserver.p12 before Rest.open, so the server starts with a keystore that
        // already holds it.
        keyStore.getKeyStore().setCertificateEntry("operator", cert);
        try (OutputStream out = new FileOutputStream(ServerConfig.getDataFile("webserver.p12"))) {
            keyStore.getKeyStore().store(out, keyStore.getPassword().toCharArray());
        }
        KeyStore clientKeys = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before use, and load(null, null) starts it empty; setKeyEntry
        // would throw on an unloaded store.
        clientKeys.load(null, null);
        clientKeys.setKeyEntry("operator", pair.getPrivate(), "pw".toCharArray(), new Certificate[] { cert });

        Rest.open();
        // Posted without a token; the response is closed only to release its connection. The
        // localeAndLoginBanner test expects this value.
        client.target(base + "preferencesservice/globalprefs-/preferences").request().post(Entity.json(
                "{\"name\":\"globalprefs-login-banner-msg\",\"value\":\"Authorized use only\"}")).close();
        // certClient trusts the entries of the server's keystore and presents the operator key and
        // certificate.
        certClient = new ResteasyClientBuilder().trustStore(keyStore.getKeyStore()).keyStore(clientKeys, "pw").build();
    }

    @AfterAll
    static void stop() throws Exception {
        certClient.close();
        Rest.stop();
    }

    /** The JSON body of sessionservice/path, after checking the status. */
    private static JsonNode call(ResteasyClient c, String method, String path, String token, String json,
            int status) throws Exception {
        // With a null token the JAX-RS header call removes Authorization, so such requests carry
        // none. The fr-CH language is what the locale test reads back as formatLocale.
        return json(body(send(c.target(base + "sessionservice/" + path).request().header("Accept-Language", "fr-CH")
                .header("Authorization", token), method, json), status));
    }

    /**
     * Sends no token; session paths carry the token inside the path instead.
     */
    private static JsonNode get(String path, int status) throws Exception {
        return call(client, "GET", path, null, null, status);
    }

    private static JsonNode login(String json, int status) throws Exception {
        return call(client, "POST", "sessions", null, json, status);
    }

    /**
     * The session token is the object's Authorization field in the login answer.
     */
    private static String token(JsonNode login) {
        return login.path("object").path("Authorization").asText();
    }

    /** The members of the list at sessionservice/path, as JSON. */
    private static String members(String path) throws Exception {
        return get(path, 200).path("members").toString();
    }

    @Test
    void localAdminLogsInUsesItsSessionAndLogsOut() throws Exception {
        // A wrong password answers 401 with message key Session.loginFailed.
        assertEquals("Session.loginFailed", login(ADMIN.replace("Adm1n-pass", "bad"), 401).path("messages").get(0)
                .path("messageKey").asText());
        JsonNode session = login(ADMIN, 201);
        String token = token(session);
        assertTrue(session.path("object").path("localAdmin").asBoolean(), session.toString());
        // off the service processor a local admin gets no systems count and no system links
        assertFalse(session.path("object").has("systemsCount"));
        // The exact list, in order, of link relations a local admin gets off the service
        // processor.
        assertEquals(List.of("buildversion", "availableversions", "context", "credentials", "locale", "self"),
                session.path("object").findValuesAsText("rel"));
        assertEquals(token, get("sessions/" + token, 200).path("Authorization").asText());
        assertEquals("admin", get("sessions/" + token + "/credentials", 200).path("userName").asText());
        assertEquals("[]", call(client, "PUT", "sessions/" + token + "/context", null, "{\"selectedSystems\":[]}",
                200).path("selectedSystems").toString());
        // Counting sessions before and after the logout shows that exactly one session was
        // removed.
        int open = DeviceSessionLogicData.getNumberOfSession();
        // A 204 answer carries no body, so the helper returns null here.
        assertNull(call(client, "DELETE", "sessions/" + token, null, null, 204));
        assertEquals(open - 1, DeviceSessionLogicData.getNumberOfSession());
        get("sessions/" + token, 403);
        get("sessions/" + token + "/context", 401);
        get("sessions/" + token + "/credentials", 404);
    }

    @Test
    void arrayUserReachesItsSystemsDomainsAndOperations() throws Exception {
        login("{\"username\":\"viewer\",\"password\":\"bad\"}", 401);
        JsonNode session = login("{\"username\":\"viewer\",\"password\":\"v1ewer\"}", 201);
        assertEquals(1, session.path("object").path("systemsCount").asInt());
        String s = "sessions/" + token(session);
        String array1 = "[\"" + WWN + "\"]";
        assertEquals(array1, members(s + "/accessiblesystems"));
        // With an empty selection, accessiblesystems shows nothing unless filterBySelected=false
        // is passed.
        call(client, "PUT", s + "/context", null, "{\"selectedSystems\":[]}", 200);
        assertEquals("[]", members(s + "/accessiblesystems"));
        assertEquals(array1, members(s + "/accessiblesystems?filterBySelected=false"));
        assertEquals("[]", members(s + "/feature/REMOTE_COPY/selectedsystems"));
        call(client, "PUT", s + "/context", null, "{\"selectedSystems\":" + array1 + "}", 200);
        // An unknown system in the selection answers 404, and the earlier selection of array1 is
        // left in force.
        call(client, "PUT", s + "/context", null, "{\"selectedSystems\":[\"2FF70002AC01A3B7\"]}", 404);
        // Selected systems per feature: array1 appears with its name under REMOTE_COPY but not
        // under THIN_DEDUP.
        assertEquals("[{\"name\":\"array1\",\"uid\":\"" + WWN + "\"}]",
                members(s + "/feature/REMOTE_COPY/selectedsystems"));
        assertEquals("[]", members(s + "/feature/THIN_DEDUP/selectedsystems"));
        assertEquals("[\"Finance\"]", members(s + "/accessibledomains/" + WWN));
        // The viewer may VIEW array1 and its Finance domain but EDIT nothing.
        assertEquals(array1, members(s + "/operation/VIEW/authorizedsystems"));
        assertEquals("[]", members(s + "/operation/EDIT/authorizedsystems"));
        assertEquals("[\"Finance\"]", members(s + "/systems/" + WWN + "/operation/VIEW/authorizeddomains"));
        assertEquals("[]", members(s + "/systems/" + WWN + "/operation/EDIT/authorizeddomains"));
        get(s + "/operation/FLY/authorizedsystems", 404);
        // The refresh passes the token in the Authorization header, not in the path, and answers
        // the role per system, here browse for array1.
        assertEquals("browse", call(client, "PUT", "sessions/refresh/" + WWN, token(session), null, 200).path("roles")
                .path(WWN).asText());
    }

    @Test
    void sessionsInfoListsTheSessionsTheReaderMaySee() throws Exception {
        String viewer = token(login("{\"username\":\"viewer\",\"password\":\"v1ewer\"}", 201));
        String admin = token(login(ADMIN, 201));
        // A filter on the userName attribute works; the same filter on an unknown attribute, user,
        // answers 400 below.
        JsonNode adminView = call(client, "GET", "sessionsinfo?filter=userName:admin", admin, null, 200);
        assertTrue(adminView.path("members").get(0).path("localAdmin").asBoolean(), adminView.toString());
        call(client, "GET", "sessionsinfo?filter=user:admin", admin, null, 400);
        String id = adminView.path("members").get(0).path("id").asText();
        // Every session listed to the viewer is its own.
        call(client, "GET", "sessionsinfo", viewer, null, 200).path("members")
                .forEach(info -> assertEquals("viewer", info.path("userName").asText()));
        // The admin's session id, looked up by the viewer, answers 404.
        call(client, "GET", "sessionsinfo/" + id, viewer, null, 404);
    }

    @Test
    void localeAndLoginBannerComeBeforeLogin() throws Exception {
        // Callable without a session: locale stays en-us while formatLocale follows the fr-CH
        // Accept-Language, and the banner is the one posted in start.
        JsonNode locales = call(client, "POST", "sessions/locale", null, null, 200);
        assertEquals("en-us", locales.path("locale").asText());
        assertEquals("fr-ch", locales.path("formatLocale").asText());
        assertEquals("Authorized use only", locales.path("loginBannerMsg").asText());
    }

    @Test
    void clientCertificateLogsInWithSsoAndNamesItsUser() throws Exception {
        get("clientcert", 204);
        // The subject comes back as O=Lab,CN=operator, in reverse order and without the space of
        // the name given at creation.
        assertEquals("O=Lab,CN=operator", call(certClient, "GET", "clientcert", null, null, 200).path("object")
                .path("subject").asText());
        assertEquals("operator", call(certClient, "GET", "clientcertid", null, null, 200).path("object").path("value")
                .asText());
        System.setProperty("sso.enabled", "true");
        try {
            // With SSO on, the certificate client's locale call also opens a session for operator
            // and answers its token, which the credentials lookup below accepts.
            JsonNode locales = call(certClient, "POST", "sessions/locale", null, null, 200);
            assertEquals("operator", locales.path("username").asText());
            assertFalse(locales.path("logoutLinkEnabled").asBoolean());
            assertEquals("operator", get("sessions/" + locales.path("sessionToken").asText() + "/credentials", 200)
                    .path("userName").asText());
        } finally {
            System.clearProperty("sso.enabled");
        }
    }

    @Test
    void ssoRefusesAPasswordLoginFromAnotherHost() throws Exception {
        HttpServletRequest remote = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getRemoteAddr")
                        ? "192.0.2.7" : null);
        System.setProperty("sso.enabled", "true");
        try {
            BaseException e = assertThrows(BaseException.class,
                    () -> new SessionsRestV1().create(null, null, new JsonActionParameters<>(), null, remote));
            assertEquals(403, e.getHttpStatusCode());
            assertEquals("SharedUtil.0037", e.getExtendedErrorMessages().getMessages().get(0).getMessageKey());
        } finally {
            System.clearProperty("sso.enabled");
        }
    }

    @Test
    void localAdminGetsTheSystemLinksOnTheServiceProcessor() throws Exception {
        System.setProperty("tpd.sp", "true");
        try {
            JsonNode token = login(ADMIN, 201).path("object");
            // The default of -1 makes a missing systemsCount fail, where a plain asInt would give
            // 0 and pass.
            assertEquals(0, token.path("systemsCount").asInt(-1));
            assertTrue(token.findValuesAsText("rel").containsAll(List.of("accessiblesystems", "authorizeddomains")));
        } finally {
            System.clearProperty("tpd.sp");
        }
    }

    @Test
    void userNameIsParsedFromTheSubject() throws Exception {
        Method parseUsername = SessionsRestV1.class.getDeclaredMethod("parseUsername", String.class, String.class);
        parseUsername.setAccessible(true);
        String subject = "CN=jdoe, OU=Eng, O=Org";
        // The attribute list keeps CN and O in subject order and drops OU; in the order O,CN it
        // yields null, and an empty list returns the subject unchanged.
        assertEquals("CN=jdoe, O=Org", parseUsername.invoke(new SessionsRestV1(), subject, "CN,O"));
        assertNull(parseUsername.invoke(new SessionsRestV1(), subject, "O,CN"));
        assertEquals(subject, parseUsername.invoke(new SessionsRestV1(), subject, ""));
        // The part the * stands for is returned, here the text before the suffix given after it.
        assertEquals("jdoe", LogicUtil.parseUsernameFromSubject("CN=jdoe@corp.example, O=Org", "CN=*@corp.example"));
        // Unlike parseUsername, the pattern's order may differ from the subject's, while a pattern
        // naming an O value the subject lacks yields null.
        assertEquals("jdoe", LogicUtil.parseUsernameFromSubject(subject, "O=Org, CN=*"));
        assertNull(LogicUtil.parseUsernameFromSubject(subject, "CN=*,O=Lab"));
    }
}
