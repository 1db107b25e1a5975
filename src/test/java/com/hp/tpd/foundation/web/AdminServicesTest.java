/*
 * Drives a running server over HTTP through the shared Rest client. start prepares the local
 * administrator and the lockbox, opens the server and logs in once. Every test then sends its
 * requests with that one token through call and its get, csv and put shorthands. All tests share
 * one server and its state, so counts and last entries are read relative to what earlier requests
 * left behind. The restart test replaces FoundationServer.running, which stop then closes.
 */
package com.hp.tpd.foundation.web;

import static com.hp.util.Rest.base;
import static com.hp.util.Rest.body;
import static com.hp.util.Rest.client;
import static com.hp.util.Rest.json;
import static com.hp.util.Rest.login;
import static com.hp.util.Rest.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.tpd.foundation.audit.server.AuditLogConfig;
import com.hp.tpd.share.lockbox.LockBoxFactory;
import com.hp.tpd.share.ServerConfig;
import com.hp.util.Rest;

import java.nio.file.Files;
import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.JsonNode;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The audit log, debug, server config and list services, logged in as the local administrator. */
class AdminServicesTest {
    /**
     * Authorization token of the single login made in start, sent by get, csv and put.
     */
    private static String admin;

    @BeforeAll
    static void start() throws Exception {
        Rest.localAdmin();
        // the start stores a challenge when the lockbox holds none
        LockBoxFactory.getInstance("lockbox").remove("local_audit_challenge");
        // Opened only after the challenge has been removed, so the start stores a fresh one, which
        // the audit test later reads back from the lockbox.
        Rest.open();
        admin = login(Rest.ADMIN);
    }

    @AfterAll
    static void stop() throws Exception {
        // The client is closed first; the server stopped is whichever instance is running now,
        // which after the restart test is the new one.
        client.close();
        FoundationServer.running.stop();
    }

    /** The body of the request, after checking its status; type is the Accept and Content-Type. */
    private static String call(String method, String path, String token, String type, String body, int status)
            throws Exception {
        // The target is base plus path. A null token leaves the Authorization header out, which is
        // how the 401 cases are sent.
        return body(send(client.target(base + path).request(type).header("Authorization", token), method, body),
                status);
    }

    private static JsonNode get(String path) throws Exception {
        return json(call("GET", path, admin, "application/json", null, 200));
    }

    private static String csv(String path) throws Exception {
        return call("GET", path, admin, "application/csv", null, 200);
    }

    private static void put(String path, String body, int status) throws Exception {
        // A null body goes out as an empty string, so the debug PUTs that carry only query
        // parameters still send an entity.
        call("PUT", path, admin, "application/json", body == null ? "" : body, status);
    }

    @Test
    void auditEntriesAsJsonAndCsvAndAnEntryAdded() throws Exception {
        JsonNode entries = get("auditservice/entries");
        // The last member, at index total − 1 (4 when total is 5), is expected to be the admin
        // login's POST to the sessions resource.
        JsonNode login = entries.path("members").get(entries.path("total").asInt() - 1);
        assertEquals("POST SessionsRestV1 SUCCESS", login.path("action").asText() + " "
                + login.path("objectType").asText() + " " + login.path("result").asText());
        // findValuesAsText collects every rel in the whole tree, so this also checks that no
        // member carries links of its own.
        assertEquals(List.of("self", "buildversion", "availableversions"), entries.findValuesAsText("rel"));
        put("auditservice/entries", "{\"action\":\"UPGRADE\",\"details\":\"a, b\"}", 204);
        // Without a token the PUT is refused with 401 and adds no entry; the CSV check below
        // depends on that.
        call("PUT", "auditservice/entries", null, "application/json", "{\"action\":\"DELETE\"}", 401);
        String stored = LockBoxFactory.<String>getInstance("lockbox").get("local_audit_challenge");
        // A challenge other than the stored one gets 403. The stored one, sent in LocalChallenge
        // without a token, gets 204 and adds a second UPGRADE entry.
        for (String challenge : new String[] { "00:00", stored }) {
            Response response = client.target(base + "auditservice/entries").request()
                    .header("LocalChallenge", challenge).put(Entity.json("{\"action\":\"UPGRADE\"}"));
            response.close();
            assertEquals(challenge.equals("00:00") ? 403 : 204, response.getStatus());
        }
        // Rows end in CRLF. The last two rows are the two UPGRADE entries: first the one whose
        // details are quoted because they contain a comma, then the challenge one with every other
        // field empty.
        String[] lines = csv("auditservice/entries").split("\r\n");
        assertEquals(String.join(",", AuditLogConfig.auditColumns), lines[0]);
        assertTrue(lines[lines.length - 2].matches("\\d+,,,,UPGRADE,,,,,\"a, b\""), lines[lines.length - 2]);
        assertTrue(lines[lines.length - 1].matches("\\d+,,,,UPGRADE,,,,,"), lines[lines.length - 1]);
    }

    @Test
    void tclApiEntriesOfAllSystemsAndOfOne() throws Exception {
        Rest.connect("array1", "203.0.113.52", "array1.example");
        JsonNode all = get("auditservice/tclapi");
        assertEquals(3, all.path("total").asInt());
        assertEquals("{\"systemName\":\"array1\",\"systemWWN\":\"2FF70002AC01855E\",\"time\":\"2024-05-06T09:16:40Z\","
                + "\"user\":\"operator\",\"clientAddress\":\"10.1.1.7\",\"result\":\"OK\","
                + "\"command\":\"Tpd::rtpd createvv FC_r6 vol3 10g\"}", all.path("members").get(1).toString());
        // Filtering by that address gives the same members as the unfiltered list.
        assertEquals(all.path("members"), get("auditservice/tclapi/127.0.0.20").path("members"));
        call("GET", "auditservice/tclapi/array2.example", admin, "application/json", null, 404);
        call("GET", "auditservice/tclapi", null, "application/json", null, 401);
    }

    @Test
    void metricsOfTheRequestsServedAsJsonAndCsvAndCleared() throws Exception {
        get("auditservice/tclapi");
        get("auditservice/tclapi");
        JsonNode metric = null;
        // The loop keeps the last member whose label is the tclapi GET.
        for (JsonNode m : get("debugservice/metrics").path("members")) {
            metric = m.path("label").asText().equals("GET /auditservice/tclapi") ? m : metric;
        }
        assertEquals("AuditLogRestV1Service.getTclApiAudit", metric.path("name").asText());
        // At least 2, because of the two GETs above; earlier tests may have added more.
        assertTrue(metric.path("count").asInt() >= 2, metric.toString());
        assertTrue(metric.path("low").asLong() <= metric.path("average").asLong(), metric.toString());
        assertTrue(csv("debugservice/metrics").startsWith("name,label,count,totalTime,low,high,average\r\n"));
        call("DELETE", "debugservice/metrics", admin, "application/json", null, 200);
        // After the DELETE clears the metrics, the only row left is that DELETE, counted once. Its
        // total, low, high and average must therefore all be the same number, which the
        // back-reference \1 enforces.
        assertTrue(csv("debugservice/metrics").matches(
                "name,label,count,totalTime,low,high,average\r\nDebugRestV1.clearMetrics,DELETE /debugservice/metrics,"
                        + "1,(\\d+),\\1,\\1,\\1\r\n"));
        call("GET", "debugservice/metrics", null, "application/json", null, 401);
    }

    @Test
    void performanceMetricTestStartedNamedAndEnded() throws Exception {
        // Ending when no test is running, or starting while one runs, gives 409.
        put("debugservice/endperfmetrics", null, 409);
        put("debugservice/startperfmetrics?testclassname=LoginTest", null, 200);
        put("debugservice/startperfmetrics", null, 409);
        put("debugservice/setperfmetricstestclass?testclassname=AuditTest", null, 200);
        put("debugservice/endperfmetrics", null, 200);
        JsonNode status = get("debugservice/perfmetricsstatus").path("members");
        // Renaming the test class starts a second entry. Status lists both entries, neither
        // running, with 2 requests counted under the first.
        assertEquals(List.of("LoginTest", "AuditTest"), status.findValuesAsText("testClassName"));
        assertEquals(2, status.get(0).path("requests").asInt());
        assertEquals("[false, false]", status.findValuesAsText("running").toString());
    }

    @Test
    void restHistoryPlainAndDetailedWithTheEnhancedHistory() throws Exception {
        // A string where a boolean is expected is rejected with 400.
        put("debugservice/resthistory", "{\"enabled\":\"yes\"}", 400);
        put("debugservice/resthistory", "{\"enabled\":true}", 200);
        get("auditservice/tclapi");
        JsonNode plain = get("debugservice/resthistory").path("members");
        JsonNode last = plain.get(plain.size() - 1);
        // The plain history is expected to end with the tclapi GET, without user details.
        assertEquals(base + "auditservice/tclapi 200", last.path("uri").asText() + " " + last.path("status").asText());
        assertFalse(last.has("user"), last.toString());
        JsonNode detailed = get("debugservice/resthistory?detailed=true").path("members");
        // In the detailed list the tclapi GET is second to last, with the plain history GET after
        // it.
        last = detailed.get(detailed.size() - 2);
        assertEquals("AuditLogRestV1Service.getTclApiAudit admin", last.path("resource").asText() + " "
                + last.path("user").asText());
        assertEquals("application/json", last.path("requestHeaders").path("Accept").asText());
        // Turned off again so later tests run without history.
        put("debugservice/resthistory", "{\"enabled\":false}", 200);
    }

    @Test
    void serverConfigUpdatedPersistedAndServiceRestarted() throws Exception {
        assertEquals("1.0", get("configservice/config").path("server.version").asText());
        put("configservice/config", "{\"datastore.stats.interval\":90}", 200);
        assertEquals("90", get("configservice/config").path("datastore.stats.interval").asText());
        // The value is also written to the config file in the data directory, not only kept in
        // memory.
        assertTrue(Files.readAllLines(ServerConfig.getDataFile(ServerConfig.CONFIG_FILE).toPath())
                .contains("datastore.stats.interval=90"));
        Server before = FoundationServer.running;
        put("configservice/restart", null, 200);
        // Polls up to 100 times, 100 ms apart (about 10 s), until the running server is a new
        // instance that has started.
        for (int i = 0; i < 100 && (FoundationServer.running == before || !FoundationServer.running.isStarted()); i++) {
            Thread.sleep(100);
        }
        assertNotSame(before, FoundationServer.running);
        // The value survives the restart, so it is read back from the file.
        assertEquals("90", get("configservice/config").path("datastore.stats.interval").asText());
    }

    @Test
    void listCreatedAndReadByItsLocation() throws Exception {
        Response created = client.target(base + "listservice/lists").request()
                .post(Entity.json("{\"name\":\"selection\",\"items\":[\"vol1\",2]}"));
        assertEquals(201, created.getStatus());
        // The 201 body holds the new id under "value", and the Location header is the list's URL.
        String id = json(created.readEntity(String.class)).path("value").asText();
        created.close();
        assertEquals(base + "listservice/lists/" + id, created.getLocation().toString());
        // Read back by its location, the list keeps its items exactly as sent, a string and a
        // number mixed.
        assertEquals("{\"id\":\"" + id + "\",\"name\":\"selection\",\"items\":[\"vol1\",2]}",
                client.target(created.getLocation()).request().get(String.class));
        call("GET", "listservice/lists/unknown", null, "application/json", null, 404);
    }
}
