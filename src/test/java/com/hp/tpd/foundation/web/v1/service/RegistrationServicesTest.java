/*
 * Exercises the server's registration endpoints end to end: plugin registration and removal,
 * registration of one management instance, and the list of service components. start brings up the
 * lab management instance from the stubs directory, prepares the local admin, opens the server and
 * logs in once. Every test sends its requests through call with that one shared admin token. The
 * two tests that register things delete them again, so the shared server holds no plugin or
 * instance afterwards, whatever order the tests run in.
 */
package com.hp.tpd.foundation.web.v1.service;

import static com.hp.util.Rest.ADMIN;
import static com.hp.util.Rest.base;
import static com.hp.util.Rest.login;
import static com.hp.util.Run.BASE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.util.Rest;

import java.io.File;
import java.util.List;

import lab.ManagementInstance;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Plugin registration, the management instance (against the lab's stand-in at mgmt.example) and
 * the service components, through the server.
 */
class RegistrationServicesTest {
    /**
     * Path of the management-instance resource relative to the REST base; one instance is
     * addressed by appending its uid, as in Y + "m1".
     */
    private static final String Y = "yukonservice/rest/management-instance/";
    private static ManagementInstance mgmt;
    private static String token;

    @BeforeAll
    static void start() throws Exception {
        // Started before the server opens, so its address can answer with the certificate whose
        // subject the registration test checks; closed last in stop.
        mgmt = ManagementInstance.start(new File(BASE, "stubs/lab"));
        Rest.localAdmin();
        Rest.open();
        // Logging in comes last, after localAdmin and open; the token it returns is the one every
        // call sends.
        token = login(ADMIN);
    }

    @AfterAll
    static void stop() throws Exception {
        Rest.stop();
        mgmt.close();
    }

    /**
     * Delegates to Rest.call with the shared admin token, so each request both acts and asserts
     * its expected status in one step.
     */
    private static JsonNode call(String method, String path, String json, int status) throws Exception {
        return Rest.call(method, path, token, json, status);
    }

    /**
     * Builds the body by plain concatenation with no escaping, so none of the values may contain a
     * quote; yukon("m1", u, "bad") yields
     * {"uid":"m1","baseUri":u,"credentials":{"username":"admin","password":"bad"}} with u in
     * quotes.
     */
    private static String yukon(String uid, String baseUri, String password) {
        return "{\"uid\":\"" + uid + "\",\"baseUri\":\"" + baseUri
                + "\",\"credentials\":{\"username\":\"admin\",\"password\":\"" + password + "\"}}";
    }

    @Test
    void pluginsRegisterListAndUnregister() throws Exception {
        String r = "registrationservice/";
        // The "Storage" category is what later places this GUI plugin under the Storage group of
        // the megamenu.
        call("POST", r + "guiplugins", "{\"name\":\"hosts\",\"uri\":\"/hosts-ui/\",\"category\":\"Storage\"}", 201);
        // A server plugin's href is the REST base with "foundation/REST/" swapped for its uri
        // without the leading slash, so a base ending in foundation/REST/ becomes one ending in
        // reports/.
        assertEquals(base.replace("foundation/REST/", "reports/"), call("POST", r + "serverplugins",
                "{\"name\":\"reports\",\"uri\":\"/reports/\"}", 201).path("href").asText());
        call("POST", r + "serverplugins/reports/services", "{\"name\":\"capacity\",\"uri\":\"/reports/cap\"}", 201);
        // Registering a service under a server plugin that does not exist answers 404, not 201.
        call("POST", r + "serverplugins/nope/services", "{\"name\":\"capacity\"}", 404);
        // The plugins list holds both GUI and server plugins, in the order hosts then reports.
        assertEquals(List.of("hosts", "reports"), call("GET", r + "plugins", null, 200).findValuesAsText("name"));
        assertEquals("Storage", call("GET", r + "guiplugins", null, 200).get(0).path("category").asText());
        assertEquals("reports", call("GET", r + "plugins/reports", null, 200).path("name").asText());
        assertEquals("hosts", call("GET", r + "guiplugins/hosts", null, 200).path("name").asText());
        assertEquals("reports", call("GET", r + "serverplugins/reports", null, 200).path("name").asText());
        assertEquals(1, call("GET", r + "serverplugins/reports/services", null, 200).path("total").asInt());
        assertEquals(base.replace("foundation/REST/", "reports/cap"),
                call("GET", r + "serverplugins/reports/services/capacity", null, 200).path("href").asText());
        assertEquals("hosts", call("GET", r + "megamenu", null, 200).path("groups").path("Storage").get(0)
                .path("name").asText());
        // Each path names a plugin under the wrong kind or a name never registered, for example
        // guiplugins/reports where reports is a server plugin.
        for (String unknown : new String[] { "plugins/nope", "guiplugins/reports", "serverplugins/hosts",
                "serverplugins/nope/services", "serverplugins/reports/services/nope" }) {
            call("GET", r + unknown, null, 404);
        }
        call("DELETE", r + "serverplugins/reports/services/capacity", null, 204);
        // Deleting the same service a second time answers 404.
        call("DELETE", r + "serverplugins/reports/services/capacity", null, 404);
        call("DELETE", r + "serverplugins/reports", null, 204);
        call("DELETE", r + "guiplugins/hosts", null, 204);
        // The hosts plugin is already gone through guiplugins/hosts, so deleting it through
        // plugins answers 404.
        call("DELETE", r + "plugins/hosts", null, 404);
        assertEquals(0, call("GET", r + "plugins", null, 200).path("total").asInt());
        // Once no GUI plugin is left the megamenu still answers, with an empty groups object.
        assertEquals("{}", call("GET", r + "megamenu", null, 200).path("groups").toString());
    }

    @Test
    void theManagementInstanceRegistersOnceWithTheCertificateOfItsAddress() throws Exception {
        // A wrong password is refused with 403; the two requests after it use the right password
        // and are refused with 400, one for a uid with a space and one for the right host on
        // another port.
        call("POST", Y, yukon("m1", "https://mgmt.example", "bad"), 403);
        call("POST", Y, yukon("m 1", "https://mgmt.example", "Adm1n-pass"), 400);
        call("POST", Y, yukon("m1", "https://mgmt.example:9", "Adm1n-pass"), 400);
        JsonNode created = call("POST", Y, yukon("m1", "https://mgmt.example", "Adm1n-pass"), 201);
        assertEquals("CN=mgmt.example,O=Lab", created.path("certificate").path("subject").asText());
        // Only one instance may be registered at that address: a second uid gets 409 and is not
        // created, as the following 404 shows.
        call("POST", Y, yukon("m2", "https://mgmt.example", "Adm1n-pass"), 409);
        call("GET", Y + "m2", null, 404);
        // the credentials are never answered
        for (JsonNode answer : new JsonNode[] { created, call("GET", Y, null, 200).get(0),
                call("GET", Y + "m1", null, 200) }) {
            assertEquals("m1", answer.path("uid").asText());
            assertFalse(answer.has("credentials"), answer.toString());
        }
        call("DELETE", Y + "m1", null, 204);
        assertEquals("[]", call("GET", Y, null, 200).toString());
        // With m1 deleted the same address accepts m2, so the earlier 409 came from m1 holding it.
        call("POST", Y, yukon("m2", "https://mgmt.example", "Adm1n-pass"), 201);
        call("DELETE", Y + "m2", null, 204);
    }

    @Test
    void serviceComponentsAreTheRegisteredServices() throws Exception {
        // containsAll rather than equality, so further registered components may also be listed.
        assertTrue(call("GET", "rest/service-components", null, 200).findValuesAsText("uid")
                .containsAll(List.of("sessionservice", "registrationservice", "management-instance")));
        // The management-instance component's uri is the REST base followed by Y.
        assertEquals(base + Y, call("GET", "rest/service-components/management-instance", null, 200).path("uri")
                .asText());
        call("GET", "rest/service-components/nope", null, 404);
    }
}
